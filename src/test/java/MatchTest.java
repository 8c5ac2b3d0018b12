/*
 * Drives whole matches through the Phone helper the way a user would: Phone.start opens the game,
 * keys and game actions go through the canvas, and match.tick advances play one step at a time so
 * that each test controls timing exactly. Tests read MatchSession fields by name with Phone.field
 * and write them with Phone.set, to inspect meters, messages and states or to set up a position
 * such as a penalty. Each test keeps its midlet in a field so that closeTheGame can stop it
 * afterwards, even when an assertion fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The match jobs, played from the menu as the phone runs them. */
public class MatchTest {

    /**
     * Whatever this holds when a test ends is stopped by closeTheGame.
     */
    private GameMidlet midlet;

    @After
    public void closeTheGame() throws Exception {
        Phone.stop(midlet);
    }

    /**
     * Starts the game, keeps its midlet for closeTheGame and returns the friendly match that
     * Phone.friendly sets up.
     */
    private MatchSession friendly() throws Exception {
        midlet = Phone.start();
        return Phone.friendly(midlet);
    }

    @Test
    public void friendlyMatchRunsFromThePickScreensThroughHalfTimeToFullTime() throws Exception {
        midlet = Phone.start();
        // Sound on, vibration on, two minutes, which gives the halfLength of 60000 ms checked
        // below; MenuJobsTest gets 150000 from five minutes, so each minute adds 30000 ms to a
        // half.
        midlet.saveSettings(true, true, 2);
        MenuScreen menu = Phone.mainMenu(midlet);
        // FIRE on the first main-menu item opens the match-type list, and the second FIRE picks
        // friendly.
        Phone.action(midlet, Phone.FIRE);
        assertArrayEquals(new String[] {"friendly", "tournament"}, menu.menuItems);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_PICK_TEAM, menu.state);
        assertEquals(10, menu.items.size());
        Phone.action(midlet, Phone.RIGHT);
        Phone.Shot pick = Phone.paint(midlet);
        assertTrue(pick.shows("scotland"));
        // Scotland's ratings: speed 2, power 4, skill 2, as bars ten pixels a point.
        assertTrue(pick.boxes.stream().anyMatch(b -> b[1] == 81 && b[2] == 20));
        assertTrue(pick.boxes.stream().anyMatch(b -> b[1] == 100 && b[2] == 40));
        // LEFT goes back to the first team, England; the opponent list that follows leaves out the
        // team already picked.
        Phone.action(midlet, Phone.LEFT);
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MenuScreen.STATE_PICK_PLAYER, menu.state);
        assertFalse(menu.items.contains("England"));
        Phone.action(midlet, Phone.FIRE);

        MatchSession match = Phone.match(midlet);
        assertEquals("England", match.getPlayerTeam().getName());
        assertEquals("Scotland", match.getOpponentTeam().getName());
        assertEquals(60000, Phone.field(match, "halfLength"));
        assertEquals(MatchSession.STATE_START, Phone.state(match));
        // A single FIRE takes the match off the start screen, and the state it lands in is
        // STATE_OVER.
        Phone.action(midlet, Phone.FIRE);
        assertEquals(MatchSession.STATE_OVER, Phone.state(match));

        // Returns whether half time was passed on the way; after full time the canvas shows the
        // same MenuScreen object again, on the main menu, with no match left saved.
        boolean halfTime = Phone.playToFullTime(midlet, match);
        assertTrue(halfTime);
        // The sides swapped at half time: England now defend the top.
        assertEquals(0, match.getPlayerTeam().getSide());
        assertEquals(4, match.getOpponentTeam().getSide());
        assertSame(menu, Phone.canvas(midlet).getScreen());
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu.state);
        assertFalse(midlet.hasSavedMatch());
    }

    @Test
    public void directionKeysRunTheFreePlayerTheWayTheyPoint() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        // After fifteen ticks past the kick-off, the selected man must be without the ball, so the
        // checks below concern a free runner.
        for (int i = 0; i < 15; i++) {
            match.tick();
        }
        Player man = match.getPlayerTeam().selectedUnit();
        assertFalse(man.isHoldingBall());
        int x = man.getRawX();
        int y = man.getRawY();
        // Key 6 sets direction 2: one tick adds at least 3 to raw x and keeps raw y within 1, so
        // the run goes straight across.
        Phone.key(midlet, '6');
        match.tick();
        assertEquals(2, man.getDirection());
        assertTrue(man.getRawX() >= x + 3);
        assertEquals(y, man.getRawY(), 1);
        // Four ticks on, the next key is no longer a diagonal with the last one.
        for (int i = 0; i < 4; i++) {
            match.tick();
        }
        man = match.getPlayerTeam().selectedUnit();
        x = man.getRawX();
        y = man.getRawY();
        Phone.key(midlet, '8');
        match.tick();
        // Key 8 gives direction 0, which raises raw y by at least 3 in a tick.
        assertEquals(0, man.getDirection());
        assertTrue(man.getRawY() >= y + 3);
        assertEquals(x, man.getRawX(), 1);
    }

    @Test
    public void withTheBallFireKicksAlongTheHeadingSwervesAndPassesAndHashSprints() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        Player carrier = Phone.takeBall(match);
        Ball ball = Phone.ball(match);
        // Clear of the opponents, among his own side.
        carrier.setPosX(184);
        carrier.setPosY(560);

        // Up and right in quick succession make a diagonal run.
        Phone.action(midlet, Phone.UP);
        Phone.action(midlet, Phone.RIGHT);
        assertEquals(3, carrier.getDirection());
        // Key 2 turns the run straight up, lowering raw y; the stride is the drop in raw y over
        // the second tick, the baseline for the sprint check.
        Phone.key(midlet, '2');
        match.tick();
        int y = carrier.getRawY();
        match.tick();
        int stride = y - carrier.getRawY();
        // After # the next tick must lower raw y by more than the ordinary stride.
        Phone.key(midlet, Phone.POUND);
        y = carrier.getRawY();
        match.tick();
        assertTrue(y - carrier.getRawY() > stride);

        // A short press passes to the nearest team-mate ahead.
        int mate = match.getPlayerTeam().findClosestAlly();
        Player receiver = match.getPlayerTeam().getUnit(mate);
        Phone.action(midlet, Phone.FIRE);
        assertFalse(carrier.isHoldingBall());
        assertEquals(Player.STATE_ROLL, carrier.getMode());
        // Manhattan distance from the ball to the receiver, with the ball's position compared
        // against the receiver's screen position; two ticks must shrink it.
        int gap = Math.abs(ball.getX() - receiver.getScreenX()) + Math.abs(ball.getY() - receiver.getScreenY());
        match.tick();
        match.tick();
        assertTrue(Math.abs(ball.getX() - receiver.getScreenX()) + Math.abs(ball.getY() - receiver.getScreenY()) < gap);

        // FIRE held kicks along the heading, north here; LEFT just after it swerves the ball left.
        carrier = Phone.takeBall(match);
        carrier.setPosX(184);
        carrier.setPosY(560);
        Phone.key(midlet, '2');
        // Press and release are sent separately so that FIRE is held across five ticks; held this
        // long it kicks instead of passing.
        int fire = Phone.canvas(midlet).getKeyCode(Phone.FIRE);
        Phone.press(midlet, fire);
        for (int i = 0; i < 5; i++) {
            match.tick();
        }
        Phone.release(midlet, fire);
        assertFalse(carrier.isHoldingBall());
        int x = ball.getX();
        y = ball.getY();
        match.tick();
        match.tick();
        // Kicked straight up: x stays within 1 of its old value and y falls by more than 10 over
        // two ticks.
        assertEquals(x, ball.getX(), 1);
        assertTrue(ball.getY() < y - 10);
        int left = Phone.canvas(midlet).getKeyCode(Phone.LEFT);
        // LEFT held for four ticks while the ball is in flight must lower its x by more than 2.
        Phone.press(midlet, left);
        x = ball.getX();
        for (int i = 0; i < 4; i++) {
            match.tick();
        }
        Phone.release(midlet, left);
        assertTrue(ball.getX() < x - 2);
    }

    @Test
    public void aBallInTheAirCastsItsShadowDownToTheFootOfTheScreen() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        match.tick();
        Ball ball = Phone.ball(match);
        // One tick into the kick-off the ball is already off the ground, so it has a shadow to
        // draw.
        assertTrue(ball.getAltitude() > 0);
        // High over the top in-goal, left of the posts; the view puts its shadow 18 pixels above
        // the foot of the screen, below the square that a 176 pixel wide view would clip to.
        ball.setX(40);
        ball.setY(40);
        ball.setAltitude(10);
        // cameraY is the ball's y plus 40, or minus 40 once isPastMiddle holds, less 190, which
        // puts that point on screen row 190; for example, when not past the middle, cameraY is 40
        // + 40 - 190 = -110, and 80 - (-110) = 190.
        Phone.set(match, "cameraX", 0);
        Phone.set(match, "cameraY", 40 + (ball.isPastMiddle() ? -40 : 40) - 190);
        Phone.set(match, "needsRedraw", Boolean.TRUE);
        Image screen = Image.createImage(176, 208);
        Phone.serially(midlet, () -> Phone.canvas(midlet).paint(screen.getGraphics()));
        int[] rgb = new int[1];
        // Reads the one pixel at x 39, y 190, one left of the ball's x with cameraX at 0, and
        // compares only its RGB bits with black.
        screen.getRGB(rgb, 0, 1, 39, 190, 1, 1);
        assertEquals(0, rgb[0] & 0xffffff);
    }

    @Test
    public void withoutTheBallStarChangesPlayerAndFireNearTheCarrierTackles() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        Ball ball = Phone.ball(match);
        // The opponent picks the ball up, and the kick no longer holds the player's keys.
        for (int i = 0; i < 200 && !(match.getOpponentTeam().selectedUnit().isHoldingBall()
                && (Integer) Phone.field(match, "inputMode") == 0); i++) {
            match.tick();
        }
        assertTrue(match.getOpponentTeam().selectedUnit().isHoldingBall());

        int before = match.getPlayerTeam().getSelected();
        Phone.key(midlet, Phone.STAR);
        assertNotEquals(before, match.getPlayerTeam().getSelected());
        // The new man is onside: behind the ball for a side that attacks the top.
        assertTrue(match.getPlayerTeam().selectedUnit().getScreenY() > ball.getY());

        // Caught: a maul forms around the two players; a mistimed tackle gives a penalty instead.
        for (int i = 0; i < 40 && Phone.state(match) == MatchSession.STATE_PLACE; i++) {
            if (match.getOpponentTeam().selectedUnit().isHoldingBall() && (Integer) Phone.field(match, "inputMode") == 0) {
                Player tackler = match.getPlayerTeam().selectedUnit();
                tackler.setPosX(match.getOpponentTeam().selectedUnit().getRawX());
                tackler.setPosY(match.getOpponentTeam().selectedUnit().getRawY());
                Phone.key(midlet, '2');
                Phone.action(midlet, Phone.FIRE);
                assertEquals(Player.STATE_TURN, tackler.getMode());
            }
            match.tick();
        }
        // Either ending passes: STATE_MOVE with the high-tackle message is the penalty case, and
        // otherwise the match must show STATE_HINT and then return to STATE_PLACE.
        if (Phone.state(match) == MatchSession.STATE_MOVE) {
            assertEquals("high tackle - penalty", Phone.field(match, "message"));
            return;
        }
        assertEquals(MatchSession.STATE_HINT, Phone.state(match));
        Phone.tickUntil(match, MatchSession.STATE_PLACE);
    }

    /** Steps the kicking meters: direction and height stopped at their centre, then full power. */
    private void kickAtGoal(MatchSession match) throws Exception {
        for (String meter : new String[] {"meterA", "meterB"}) {
            // Ticks until the meter reads 16, for at most 20 ticks so that a meter which never
            // reaches it cannot hang the test; FIRE is pressed in either case.
            for (int i = 0; i < 20 && (Integer) Phone.field(match, meter) != 16; i++) {
                match.tick();
            }
            Phone.action(midlet, Phone.FIRE);
        }
        // The third FIRE waits for meterStep to reach 8, and then the kick plays out until the
        // match is back in STATE_MOVE.
        for (int i = 0; i < 20 && (Integer) Phone.field(match, "meterStep") != 8; i++) {
            match.tick();
        }
        Phone.action(midlet, Phone.FIRE);
        Phone.tickUntil(match, MatchSession.STATE_MOVE);
    }

    /** The opponent tackles high, as the match sets it: a penalty, and the player chooses the play. */
    private void highTackleByTheOpponent(MatchSession match) throws Exception {
        // Writes the fields a high tackle would leave: state MOVE, BRAKE queued next and a counter
        // of 0; tickUntil then runs the match into BRAKE, where the penalty play is chosen.
        Phone.set(match, "isPlayerTurn", Boolean.FALSE);
        Phone.set(match, "state", MatchSession.STATE_MOVE);
        Phone.set(match, "nextState", MatchSession.STATE_BRAKE);
        Phone.set(match, "stateCounter", 0);
        Phone.tickUntil(match, MatchSession.STATE_BRAKE);
    }

    @Test
    public void aTryIsFivePointsAndAConversionBetweenThePostsTwoMore() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        Player carrier = Phone.takeBall(match);
        // From raw y 100, key 2 carries the man up until the touchdown hint appears, for at most
        // 20 ticks.
        carrier.setPosY(100);
        for (int i = 0; i < 20 && !(Boolean) Phone.field(match, "showHint"); i++) {
            Phone.key(midlet, '2');
            match.tick();
        }
        assertTrue(Phone.paint(midlet).shows("to touchdown"));
        // FIRE on the hint grounds the ball, and the try's 5 points are added at once.
        Phone.action(midlet, Phone.FIRE);
        assertEquals("try", Phone.field(match, "message"));
        assertEquals(5, match.getPlayerTeam().getScore());
        Phone.tickUntil(match, MatchSession.STATE_REPLAY);
        assertEquals("conversion attempt", Phone.field(match, "message"));
        // With aim centred and full power the conversion goes between the posts: 5 + 2 = 7.
        kickAtGoal(match);
        assertEquals("goal", Phone.field(match, "message"));
        assertEquals(7, match.getPlayerTeam().getScore());
        assertEquals(0, match.getOpponentTeam().getScore());
        // The other side kicks off, and play is open again.
        Phone.tickUntil(match, MatchSession.STATE_SELECT);
        Phone.tickUntil(match, MatchSession.STATE_PLACE);
    }

    @Test
    public void aPenaltyKickedAtGoalIsThreePoints() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        Player carrier = Phone.takeBall(match);
        // From raw y 190 the centred, full-power kick below must score.
        carrier.setPosY(190);
        highTackleByTheOpponent(match);
        Phone.Shot menu = Phone.paint(midlet);
        assertTrue(menu.shows("choose play"));
        assertTrue(menu.shows("scrum"));
        assertTrue(menu.shows("kick"));
        // In the penalty menu 2 chooses kick; in the kick menu 3 chooses goal, which leads to
        // STATE_DECIDE and the meters.
        Phone.key(midlet, '2');
        assertTrue(Phone.paint(midlet).shows("choose kick"));
        Phone.key(midlet, '3');
        assertEquals(MatchSession.STATE_DECIDE, Phone.state(match));
        assertEquals("kick to goal", Phone.field(match, "message"));
        kickAtGoal(match);
        assertEquals("goal", Phone.field(match, "message"));
        assertEquals(3, match.getPlayerTeam().getScore());
    }

    @Test
    public void lineOutDropOutScrumTapAndKickToTouchEachLeadBackToOpenPlay() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        // Penalty, scrum: the possession meter, then open play.
        highTackleByTheOpponent(match);
        // 1 in the penalty menu is the scrum, shown as STATE_PAUSE while the possession meter
        // runs.
        Phone.key(midlet, '1');
        assertEquals(MatchSession.STATE_PAUSE, Phone.state(match));
        Phone.tickUntil(match, MatchSession.STATE_PLACE);
        // Penalty, kick, touch: the player aims, holds FIRE and kicks.
        highTackleByTheOpponent(match);
        // 2 then 1 is kick to touch; FIRE is held from STATE_MENU until play is open again and is
        // released only then.
        Phone.key(midlet, '2');
        Phone.key(midlet, '1');
        assertEquals(MatchSession.STATE_MENU, Phone.state(match));
        int fire = Phone.canvas(midlet).getKeyCode(Phone.FIRE);
        Phone.press(midlet, fire);
        Phone.tickUntil(match, MatchSession.STATE_PLACE);
        Phone.release(midlet, fire);
        assertFalse(Phone.ball(match).isHeld());
        // Penalty, kick, tap: play on at once, the player with the ball.
        highTackleByTheOpponent(match);
        // 2 then 2 is the tap, STATE_LOAD; one tick after STATE_PLACE returns, moving the man to
        // raw x -30 takes him over the side line.
        Phone.key(midlet, '2');
        Phone.key(midlet, '2');
        assertEquals(MatchSession.STATE_LOAD, Phone.state(match));
        Phone.tickUntil(match, MatchSession.STATE_PLACE);
        match.tick();
        // Over the side line with it: a line out, thrown in by the other side.
        match.getPlayerTeam().selectedUnit().setPosX(-30);
        match.tick();
        assertEquals("line out", Phone.field(match, "message"));
        Phone.tickUntil(match, MatchSession.STATE_WAIT);
        Phone.tickUntil(match, MatchSession.STATE_PLACE);
        // Tapped again and carried over the dead ball line: a 22 m drop out by the defending side.
        highTackleByTheOpponent(match);
        Phone.key(midlet, '2');
        Phone.key(midlet, '2');
        Phone.tickUntil(match, MatchSession.STATE_PLACE);
        match.tick();
        // Raw y -20 lies beyond the top dead ball line; the drop out then passes through
        // STATE_SELECT back to STATE_PLACE.
        match.getPlayerTeam().selectedUnit().setPosY(-20);
        match.tick();
        assertEquals("22m drop out", Phone.field(match, "message"));
        Phone.tickUntil(match, MatchSession.STATE_SELECT);
        Phone.tickUntil(match, MatchSession.STATE_PLACE);
    }

    @Test
    public void aSoftKeyPausesTheMatchAndContinueGoesBackToTheSameMatch() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        // Sixty ticks of play give the snapshot values that would change if time ran on during the
        // pause.
        for (int i = 0; i < 60; i++) {
            match.tick();
        }
        int[] before = snapshot(match);
        Phone.key(midlet, Phone.SOFT_RIGHT);
        MenuScreen menu = (MenuScreen) Phone.canvas(midlet).getScreen();
        assertEquals(MenuScreen.STATE_MENU_DEFAULT, menu.state);
        assertFalse(match.isRunning());
        assertEquals("continue", menu.menuItems[0]);
        Phone.action(midlet, Phone.FIRE);
        assertSame(match, Phone.canvas(midlet).getScreen());
        assertTrue(match.isRunning());
        // Equal snapshots show that pausing and continuing neither lost nor advanced anything.
        assertArrayEquals(before, snapshot(match));
    }

    /** Score, clock, state and where the ball and the two selected men are. */
    private static int[] snapshot(MatchSession match) throws Exception {
        Ball ball = Phone.ball(match);
        Player man = match.getPlayerTeam().selectedUnit();
        Player opponent = match.getOpponentTeam().selectedUnit();
        // Order: both scores, clock minutes, state, ball x and y, then the raw x and y of the
        // player's selected man and then of the opponent's.
        return new int[] {match.getPlayerTeam().getScore(), match.getOpponentTeam().getScore(),
            (Integer) Phone.field(match, "clockMinutes"), Phone.state(match), ball.getX(), ball.getY(),
            man.getRawX(), man.getRawY(), opponent.getRawX(), opponent.getRawY()};
    }

    @Test
    public void leavingFromThePauseMenuSavesTheMatchAndANewStartContinuesIt() throws Exception {
        MatchSession match = friendly();
        Phone.kickOff(midlet, match);
        Player carrier = Phone.takeBall(match);
        // From raw y 90, FIRE after one tick scores a try, so the saved match has a score of 5 to
        // check.
        carrier.setPosY(90);
        match.tick();
        Phone.action(midlet, Phone.FIRE);
        Phone.tickUntil(match, MatchSession.STATE_REPLAY);
        // The soft keys bring up the pause menu and leave the game from it, and leaving writes the
        // save that hasSavedMatch reports.
        Phone.key(midlet, Phone.SOFT_LEFT);
        Phone.press(midlet, Phone.SOFT_RIGHT);
        assertTrue(midlet.hasSavedMatch());

        // A fresh start offers continue first, in STATE_MENU_EXTRA, and FIRE resumes with the
        // saved teams, score and state.
        midlet = Phone.restart();
        MenuScreen menu = Phone.mainMenu(midlet);
        assertEquals(MenuScreen.STATE_MENU_EXTRA, menu.state);
        assertEquals("continue", menu.menuItems[0]);
        Phone.action(midlet, Phone.FIRE);
        match = (MatchSession) Phone.canvas(midlet).getScreen();
        assertEquals("England", match.getPlayerTeam().getName());
        assertEquals("Scotland", match.getOpponentTeam().getName());
        assertEquals(5, match.getPlayerTeam().getScore());
        assertEquals(MatchSession.STATE_REPLAY, Phone.state(match));

        // Played to full time, it leaves nothing to continue.
        Phone.playToFullTime(midlet, Phone.match(midlet));
        assertFalse(midlet.hasSavedMatch());
        Phone.press(midlet, Phone.SOFT_RIGHT);
        midlet = Phone.restart();
        menu = Phone.mainMenu(midlet);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu.state);
        assertEquals("new game", menu.menuItems[0]);
    }
}
