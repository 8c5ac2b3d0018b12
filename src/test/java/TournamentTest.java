/*
 * Drives the tournament with menu keys on a new phone for each test and ends the game after each
 * one. newTournament goes from the main menu to the lineup screen, taking the overwrite prompt
 * when it appears. playNextMatch plays the next fixture to full time and keeps the score and the
 * opponent in fields that the tests read afterwards. Results are checked in the menu state, in the
 * StandingsTable read from the midlet's table field, in the saved record, and in painted text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The tournament jobs, played from the menu as the phone runs them. */
public class TournamentTest {

    private GameMidlet midlet;
    private MenuScreen menu;

    @After
    public void closeTheGame() throws Exception {
        Phone.stop(midlet);
    }

    /** New game, tournament, England, Wales in the first slot, random teams for the rest, start. */
    private void newTournament() throws Exception {
        Phone.action(midlet, Phone.FIRE);
        Phone.action(midlet, Phone.DOWN);
        Phone.action(midlet, Phone.FIRE);
        // A tournament already saved brings up this overwrite prompt, and FIRE accepts it;
        // otherwise the menu is already on team picking.
        if (menu.state == MenuScreen.STATE_LIST_ALL) {
            assertTrue(Phone.paint(midlet).shows("overwrite an existing"));
            Phone.action(midlet, Phone.FIRE);
        }
        assertEquals(MenuScreen.STATE_PICK_TEAM, menu.state);
        // FIRE takes the first team, England, which is why squad slot 0 later holds 0.
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_SQUAD, menu.state);
        assertArrayEquals(new String[] {"- Slot 1 -", "- Slot 2 -", "- Slot 3 -", "- Slot 4 -", "- Slot 5 -",
            "Random Teams"}, menu.menuItems);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_PICK_PLAYER, menu.state);
        // The player's own team is kept off the slot choices.
        assertFalse(menu.items.contains("England"));
        // With England gone the list starts at Scotland, so one RIGHT moves to Wales. Picking it
        // fills slot 1 and moves the cursor on to index 1.
        Phone.action(midlet, Phone.RIGHT);
        Phone.action(midlet, Phone.FIRE);
        assertEquals("Wales", menu.menuItems[0]);
        assertEquals(1, menu.cursor);
        // Four DOWNs from index 1 reach item 5, "Random Teams". FIRE there fills the rest, and
        // item 5 becomes "Start Tournament".
        for (int i = 0; i < 4; i++) {
            Phone.action(midlet, Phone.DOWN);
        }
        Phone.action(midlet, Phone.FIRE);
        assertEquals("Start Tournament", menu.menuItems[5]);
        Phone.action(midlet, Phone.FIRE);
    }

    /** FIRE on "play next match", then the match played to full time. */
    private void playNextMatch() throws Exception {
        assertEquals("play next match", menu.menuItems[menu.cursor]);
        Phone.action(midlet, Phone.FIRE);
        MatchSession match = Phone.match(midlet);
        Phone.playToFullTime(midlet, match);
        // Read after playToFullTime, which returns once the match leaves the screen or 20000 ticks
        // pass, so these hold the final score with England first.
        lastScore = new int[] {match.getPlayerTeam().getScore(), match.getOpponentTeam().getScore()};
        lastOpponent = match.getOpponentTeam().getName();
    }

    private int[] lastScore;
    private String lastOpponent;

    private StandingsTable table() throws Exception {
        // Read by reflection from the midlet, so this is the same table that the menu updates and
        // saves.
        return (StandingsTable) Phone.field(midlet, "table");
    }

    @Test
    public void aNewTournamentSavesTheEmptyTableAndTheSquadAndShowsTheFixtures() throws Exception {
        midlet = Phone.start();
        menu = Phone.mainMenu(midlet);
        newTournament();
        assertEquals(MenuScreen.STATE_LINEUP, menu.state);
        assertTrue(midlet.hasSavedTournament());
        byte[] squad = menu.getSquad();
        // England is team 0 and Wales team 2. The loop below checks that all six sides differ.
        assertEquals(0, squad[0]);
        assertEquals(2, squad[1]);
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < i; j++) {
                assertTrue(squad[i] != squad[j]);
            }
        }
        String[] names = midlet.getTeamNames();
        // Round one: slots 1 and 2, 5 and 4, 3 and England.
        assertEquals("Next Fixtures      " + names[squad[1]] + " v " + names[squad[2]] + "      " + names[squad[5]]
            + " v " + names[squad[4]] + "      " + names[squad[3]] + " v England      ", menu.lineupText);
        assertArrayEquals(new String[] {"play next match", "view table"}, menu.menuItems);

        // A second new tournament warns before it overwrites the first.
        Phone.key(midlet, Phone.SOFT_RIGHT);
        newTournament();
        assertEquals(MenuScreen.STATE_LINEUP, menu.state);
    }

    @Test
    public void aFilledSlotOpenedAndLeftKeepsItsTeamOffTheOtherSlots() throws Exception {
        midlet = Phone.start();
        menu = Phone.mainMenu(midlet);
        // New game, tournament, England, then Scotland in the first slot.
        Phone.action(midlet, Phone.FIRE);
        Phone.action(midlet, Phone.DOWN);
        for (int i = 0; i < 4; i++) {
            Phone.action(midlet, Phone.FIRE);
        }
        assertEquals("Scotland", menu.menuItems[0]);
        Phone.action(midlet, Phone.UP);
        Phone.action(midlet, Phone.FIRE);
        assertTrue(menu.items.contains("Scotland"));
        Phone.key(midlet, Phone.SOFT_RIGHT);
        assertEquals(MenuScreen.STATE_SQUAD, menu.state);
        Phone.action(midlet, Phone.DOWN);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_PICK_PLAYER, menu.state);
        assertFalse(menu.items.contains("Scotland"));
    }

    @Test
    public void aMatchPlayedGoesIntoTheTableWithTheRestOfTheRoundAndTheTableIsSaved() throws Exception {
        midlet = Phone.start();
        midlet.saveSettings(true, true, 2);
        menu = Phone.mainMenu(midlet);
        newTournament();
        // Round one pairs slot 3 with England, so squad[3] is the first opponent.
        String opponent = midlet.getTeamNames()[menu.getSquad()[3]];
        playNextMatch();
        assertEquals(opponent, lastOpponent);
        assertEquals(MenuScreen.STATE_LINEUP, menu.state);
        StandingsTable table = table();
        // Every side shows one game played, so the round's other two fixtures were filled in along
        // with England's.
        for (int team = 0; team < 6; team++) {
            assertEquals(1, table.getStat(0, team));
        }
        assertEquals(lastScore[0], table.getStat(4, 0));
        assertEquals(lastScore[1], table.getStat(5, 0));
        // Three points for a win, one for a draw, none for a loss, worked from the kept score.
        assertEquals(lastScore[0] > lastScore[1] ? 3 : lastScore[0] == lastScore[1] ? 1 : 0, table.getStat(6, 0));
        assertTrue(menu.lineupText.startsWith("Latest Results      "));
        // The result line puts the opponent first, then England, separated by two spaces.
        assertTrue(menu.lineupText.contains(opponent + " " + lastScore[1] + "  England " + lastScore[0]));
        // The saved record is this table, a round on.
        assertArrayEquals(table.serialize(menu.getSquad()), new RecordStorage().readRecord(1));
        assertEquals(1, table.currentRound);
    }

    @Test
    public void theTableShowsTheSixTeamsTwoColumnsAtATime() throws Exception {
        midlet = Phone.start();
        menu = Phone.mainMenu(midlet);
        newTournament();
        // DOWN then FIRE chooses "view table", shown in STATE_CONFIRM.
        Phone.action(midlet, Phone.DOWN);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_CONFIRM, menu.state);
        Phone.Shot shot = Phone.paint(midlet);
        assertTrue(shot.shows("tournament table"));
        assertTrue(shot.shows("pld win"));
        for (byte team : menu.getSquad()) {
            // Names are lowercased because Shot reads glyphs only from the lowercase strip. Each
            // name must be followed by 0 0 with nothing played yet.
            assertTrue(shot.shows(midlet.getTeamNames()[team].toLowerCase() + " 0 0"));
        }
        // One RIGHT shifts the columns by one. Seven RIGHTs in all still show "ga pts", and one
        // LEFT shows "gf ga", so the view holds at the last pair instead of running past it.
        Phone.action(midlet, Phone.RIGHT);
        assertTrue(Phone.paint(midlet).shows("win drw"));
        for (int i = 0; i < 6; i++) {
            Phone.action(midlet, Phone.RIGHT);
        }
        assertTrue(Phone.paint(midlet).shows("ga pts"));
        Phone.action(midlet, Phone.LEFT);
        assertTrue(Phone.paint(midlet).shows("gf ga"));
        Phone.key(midlet, Phone.SOFT_RIGHT);
        assertEquals(MenuScreen.STATE_LINEUP, menu.state);
    }

    @Test
    public void afterTheFifthRoundTheCupScreenThenOnlyTheTableAndARelaunchResumes() throws Exception {
        midlet = Phone.start();
        midlet.saveSettings(true, true, 2);
        menu = Phone.mainMenu(midlet);
        newTournament();
        playNextMatch();
        byte[] squad = menu.getSquad().clone();

        // A new start offers to resume, with the squad, the table and the round.
        Phone.press(midlet, Phone.SOFT_RIGHT);
        midlet = Phone.restart();
        menu = Phone.mainMenu(midlet);
        // A saved tournament puts "resume tournament" second in the main menu, reached by one
        // DOWN.
        assertEquals("resume tournament", menu.menuItems[1]);
        Phone.action(midlet, Phone.DOWN);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_LINEUP, menu.state);
        assertArrayEquals(squad, menu.getSquad());
        assertEquals(1, table().currentRound);
        assertEquals(1, table().getStat(0, 0));

        // Rounds two to five finish the five-round schedule, after which the menu goes to
        // STATE_CUP.
        for (int round = 2; round <= 5; round++) {
            playNextMatch();
        }
        assertEquals(MenuScreen.STATE_CUP, menu.state);
        StandingsTable table = table();
        assertEquals(5, table.getStat(0, 0));
        Phone.Shot cup = Phone.paint(midlet);
        assertTrue(cup.shows("tournament complete"));
        // The place counts from one. First place gets the win message, and any other place gets
        // its ordinal.
        int place = midlet.getTablePlace();
        if (place == 1) {
            assertTrue(cup.shows("you won the tournament"));
        } else {
            assertTrue(cup.shows("you came " + GameConstants.getOrdinal(place)));
        }
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_LINEUP, menu.state);
        // Once the cup screen is left, only the table is offered; no next match remains.
        assertArrayEquals(new String[] {"view table"}, menu.menuItems);
    }
}
