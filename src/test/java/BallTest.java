/*
 * Exercises Ball on its own: one launch, then repeated update calls with the same time step,
 * checking straight flight along the heading, a lower second bounce, rest, the effect of kick
 * strength, deflection and the limits on swerve.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ball flight: along its direction, up and down in bounces that get lower, then at rest. */
public class BallTest {

    /**
     * A tenth in 12-bit fixed point, about 4096 / 10 units; every update below uses this step.
     */
    private static final int TENTH = GameConstants.div(GameConstants.toFixed(100), GameConstants.toFixed(1000));

    @Test
    public void aKickFliesAlongItsDirectionBouncesLowerEachTimeAndStops() {
        Ball ball = new Ball(192, 600, 176, 208);
        ball.launch(0, 0, 7);
        assertFalse(ball.isHeld());
        int firstPeak = 0;
        int secondPeak = 0;
        // Capped at 500 steps so that a ball which never comes to rest fails the isDead check
        // instead of looping; heading 0 must lower y on every step while x stays put.
        for (int t = 0; t < 500 && !ball.isDead(); t++) {
            int y = ball.getY();
            ball.update(TENTH, 3);
            assertEquals(192, ball.getX());
            assertTrue(ball.getY() < y);
            // Altitudes are split at the first bounce so that the highest point before it can be
            // compared with the highest point after it.
            if (ball.hasBounced()) {
                secondPeak = Math.max(secondPeak, ball.getAltitude());
            } else {
                firstPeak = Math.max(firstPeak, ball.getAltitude());
            }
        }
        assertTrue(ball.isDead());
        assertTrue(ball.hasBounced());
        assertTrue(secondPeak < firstPeak);
        int y = ball.getY();
        ball.update(TENTH, 3);
        assertEquals(y, ball.getY());
    }

    @Test
    public void aHarderKickGoesFurtherAndADeflectionTurnsItBack() {
        Ball soft = new Ball(192, 600, 176, 208);
        Ball hard = new Ball(192, 600, 176, 208);
        soft.launch(0, 0, 0);
        hard.launch(0, 0, 7);
        // Both balls get the same ten steps, so the gap in y comes only from the third launch
        // argument, 0 against 7.
        for (int t = 0; t < 10; t++) {
            soft.update(TENTH, 3);
            hard.update(TENTH, 3);
        }
        assertTrue(hard.getY() < soft.getY());
        int y = hard.getY();
        hard.deflect();
        hard.update(TENTH, 3);
        assertTrue(hard.getY() > y);
    }

    @Test
    public void swerveTurnsTheBallFiveDegreesTowardTheKeyAndNotPastTheSideways() {
        Ball ball = new Ball(192, 600, 176, 208);
        ball.launch(0, 0, 7);
        ball.rotate(2);
        for (int t = 0; t < 5; t++) {
            ball.update(TENTH, 3);
        }
        assertTrue(ball.getX() < 192);
        assertTrue(ball.canRotate(5));
        // At a heading of 180 degrees, converted to fixed-point radians, neither turn is allowed,
        // while the swerved heading near 0 still allowed 5.
        ball.setDirection(GameConstants.toRadians(GameConstants.toFixed(180)));
        assertFalse(ball.canRotate(2));
        assertFalse(ball.canRotate(5));
    }
}
