/*
 * Checks Player's eight direction codes against headings. It tests the round trip from code to
 * heading and back, headings aimed at points or set in degrees falling into bands, keypad keys and
 * arrow pairs setting the code, and FIRE changing the mode. Each test builds its own Player
 * directly, with no phone running.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Player: direction codes 0 (south) to 7, headings, and the keys that set them. */
public class PlayerTest {

    /**
     * Turns whole degrees into the heading unit that setHeading and directionToAngle use, going
     * through GameConstants' fixed-point form first; degrees(90) equals directionToAngle(2).
     */
    private static int degrees(int d) {
        return GameConstants.toRadians(GameConstants.toFixed(d));
    }

    @Test
    public void eachDirectionTurnedIntoAHeadingAndBackIsTheSame() {
        Player man = new Player();
        for (int direction = 0; direction < 8; direction++) {
            man.setHeading(Player.directionToAngle(direction));
            assertEquals(direction, man.getDirection());
        }
        assertEquals(degrees(90), Player.directionToAngle(2));
        // The sine of code 2's heading, 90 degrees, is 1, so 4096 stands for one in the values sin
        // returns.
        assertEquals(4096, GameConstants.sin(Player.directionToAngle(2)));
    }

    @Test
    public void theDirectionFollowsAHeadingSetTowardAPointInBandsOfTwentyDegrees() {
        Player man = new Player();
        man.setPosX(100);
        man.setPosY(100);
        // From (100, 100), with the same offsets 7 and 16 on each target, the aims come out
        // square: 100 to the right gives 2, 200 down gives 0, and 84 up gives 4.
        man.aimAt(200 + 7, 100 + 16);
        assertEquals(2, man.getDirection());
        man.aimAt(100 + 7, 300 + 16);
        assertEquals(0, man.getDirection());
        man.aimAt(100 + 7, 16);
        assertEquals(4, man.getDirection());
        // Headings of 19 and 21 degrees fall on either side of the edge between codes 4 and 3.
        // Headings of 69 and 71 fall on either side of the edge between codes 3 and 2. A heading
        // of -90 gives 6, opposite code 2 at +90.
        man.setHeading(degrees(19));
        assertEquals(4, man.getDirection());
        man.setHeading(degrees(21));
        assertEquals(3, man.getDirection());
        man.setHeading(degrees(69));
        assertEquals(3, man.getDirection());
        man.setHeading(degrees(71));
        assertEquals(2, man.getDirection());
        man.setHeading(-degrees(90));
        assertEquals(6, man.getDirection());
    }

    @Test
    public void keysSetTheDirectionAndTwoQuickArrowsMakeADiagonal() {
        Player man = new Player();
        // Key codes 49 to 57 are '1' to '9'. '2' gives 4, '8' gives 0, '4' gives 6 and '6' gives
        // 2, and the corner keys give the diagonals; '5' is left out here.
        int[][] keypad = {{49, 5}, {50, 4}, {51, 3}, {52, 6}, {54, 2}, {55, 7}, {56, 0}, {57, 1}};
        for (int[] key : keypad) {
            man.handleKey(key[0], 0, false);
            assertEquals(key[1], man.getDirection());
        }
        // Right then up quickly: north-east; left then down: south-west; a lone arrow stays straight.
        man.handleKey(0, 5, false);
        // The middle argument is a MIDP game action: 5 RIGHT, 1 UP, 2 LEFT, 6 DOWN.
        man.handleKey(0, 1, true);
        assertEquals(3, man.getDirection());
        man.handleKey(0, 2, false);
        man.handleKey(0, 6, true);
        assertEquals(7, man.getDirection());
        // DOWN again straight after DOWN pairs an arrow with itself, so no diagonal forms and the
        // code is 0.
        man.handleKey(0, 6, true);
        assertEquals(0, man.getDirection());
    }

    @Test
    public void fireTurnsARunningManIntoATackleAndWakesAnIdleOne() {
        Player man = new Player();
        man.setMode(Player.STATE_IDLE);
        // FIRE arrives as key 53 with action 8, Canvas.FIRE. From idle it gives STATE_SLIDE, a
        // second FIRE gives STATE_TURN, and with the ball held a slide stays a slide.
        man.handleKey(53, 8, false);
        assertEquals(Player.STATE_SLIDE, man.getMode());
        man.handleKey(53, 8, false);
        assertEquals(Player.STATE_TURN, man.getMode());
        man.setHoldingBall(true);
        man.setMode(Player.STATE_SLIDE);
        man.handleKey(53, 8, false);
        assertEquals(Player.STATE_SLIDE, man.getMode());
    }
}
