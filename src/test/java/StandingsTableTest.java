/*
 * Checks StandingsTable on one game shared by the class, with the squad set back to slots 0 to 5
 * before each test. It covers the stats playMatch records, the sort order and its tie-breaks, a
 * full round robin over five rounds of fixtures, and that serialize and deserialize give back the
 * table, the round and the squad. table() builds a new table each time it is called.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** The league table: points, order, the round's pairings and its saved form. */
public class StandingsTableTest {

    @ClassRule
    public static final Phone.Game GAME = new Phone.Game();

    private static GameMidlet midlet;

    @Before
    public void squad() {
        midlet = GAME.midlet;
        // Squad slots 0 to 5: England, Scotland, Wales, Ireland, France, Italy.
        midlet.setSquad(new byte[] {0, 1, 2, 3, 4, 5});
    }

    /**
     * Calls setup with the midlet and the sizes 176 and 208, then reset, before any match goes in.
     */
    private static StandingsTable table() {
        StandingsTable table = new StandingsTable();
        table.setup(midlet, 176, 208);
        table.reset();
        return table;
    }

    @Test
    public void aWinIsThreePointsADrawOneALossNone() {
        StandingsTable table = table();
        // Round one: England (slot 0) meets slot 3.
        table.playMatch(12, 5);
        // Stat indexes as the asserts use them: 0 played, 1 won, 2 drawn, 3 lost, 4 goals for, 5
        // against, 6 points. England's 12 to 5 win gives 3 points and one win; slot 3 gets 0
        // points and one loss.
        assertEquals(3, table.getStat(6, 0));
        assertEquals(1, table.getStat(1, 0));
        assertEquals(0, table.getStat(6, 3));
        assertEquals(1, table.getStat(3, 3));
        // Round two: slot 4, which played its first round against slot 5.
        int slotFour = table.getStat(6, 4);
        // After the 7 to 7 draw, England has 3 + 1 = 4 points, 12 + 7 = 19 for, 5 + 7 = 12
        // against, and 2 played. Slot 4 gains exactly one point on top of its simulated first
        // result.
        table.playMatch(7, 7);
        assertEquals(4, table.getStat(6, 0));
        assertEquals(1, table.getStat(2, 0));
        assertEquals(slotFour + 1, table.getStat(6, 4));
        assertEquals(19, table.getStat(4, 0));
        assertEquals(12, table.getStat(5, 0));
        assertEquals(2, table.getStat(0, 0));
    }

    @Test
    public void theOrderIsPointsThenGoalDifferenceThenGoalsForThenName() {
        StandingsTable table = table();
        for (int team = 0; team < 6; team++) {
            table.setPoints(team, 3);
        }
        table.setPoints(5, 6);
        table.goalsFor[0] = 4;
        table.goalsAgainst[0] = 2;
        table.goalsFor[1] = 10;
        table.goalsAgainst[1] = 2;
        table.goalsFor[4] = 20;
        table.goalsAgainst[4] = 12;
        table.sortTable();
        // Italy on points; France (+8, 20 for) and Scotland (+8, 10) on goals for; England (+2);
        // then Ireland and Wales level on everything, by name.
        assertArrayEquals(new byte[] {5, 4, 1, 0, 3, 2}, table.order);
        // England, slot 0, sits at index 3 of the order {5, 4, 1, 0, 3, 2}, so findCurrent counts
        // its place from one and gives 4.
        assertEquals(4, table.findCurrent());
    }

    @Test
    public void eachRoundPairsEveryTeamOnceAndEveryPairMeetsOnceInFiveRounds() {
        StandingsTable table = table();
        Set<String> pairs = new HashSet<>();
        for (int round = 0; round < 5; round++) {
            // Setting currentRound directly lets getFixtures show every round without playing. Six
            // teams in each round means three pairs cover all sides. The pair key is ordered low
            // to high, so 15 distinct keys, 6 times 5 over 2, means every pair meets once.
            table.currentRound = (byte) round;
            Set<Integer> teams = new HashSet<>();
            for (int[] pair : table.getFixtures()) {
                teams.add(pair[0]);
                teams.add(pair[1]);
                pairs.add(Math.min(pair[0], pair[1]) + "-" + Math.max(pair[0], pair[1]));
            }
            assertEquals(6, teams.size());
        }
        assertEquals(15, pairs.size());
    }

    @Test
    public void theSavedTableReadsBackWithTheSquad() {
        StandingsTable table = table();
        table.playMatch(10, 3);
        table.playMatch(0, 5);
        // This squad differs from the one set before the test, so midlet.getSquad matching it
        // shows that deserialize wrote the squad back. Two playMatch calls leave the round at 2.
        byte[] squad = {0, 6, 7, 8, 9, 1};
        byte[] saved = table.serialize(squad);
        StandingsTable copy = table();
        copy.deserialize(saved);
        assertArrayEquals(squad, midlet.getSquad());
        assertEquals(2, copy.currentRound);
        for (int team = 0; team < 6; team++) {
            for (int stat = 0; stat < 7; stat++) {
                assertEquals(table.getStat(stat, team), copy.getStat(stat, team));
            }
        }
        // Serializing the copy gives the same bytes, so nothing is lost or added in the round
        // trip.
        assertArrayEquals(saved, copy.serialize(squad));
        assertTrue(copy.getScores() != null);
    }
}
