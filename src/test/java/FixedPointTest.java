/*
 * Checks the GameConstants fixed-point helpers against hand-worked values: mul and div with their
 * rounding, signs and thrown errors, sin, cos and their inverses, and both square roots. Values
 * are ints scaled by 4096, so 4096 stands for 1.0, and angles are built from whole degrees through
 * the degrees helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameConstants' fixed point: 12 fractional bits, angles in fixed-point radians. */
public class FixedPointTest {

    /**
     * 0.5 and 1.5, each scaled by 4096.
     */
    private static final int HALF = 2048;
    private static final int ONE_AND_A_HALF = 6144;

    /**
     * toFixed scales the whole degrees first, so 90 becomes 368640 before toRadians converts it.
     */
    private static int degrees(int d) {
        return GameConstants.toRadians(GameConstants.toFixed(d));
    }

    @Test
    public void mulRoundsHalfUpKeepsTheSignAndThrowsOnOverflow() {
        // 1.5 × 1.5 = 2.25, and 2.25 × 4096 = 9216.
        assertEquals(9216, GameConstants.mul(ONE_AND_A_HALF, ONE_AND_A_HALF));
        assertEquals(-9216, GameConstants.mul(-ONE_AND_A_HALF, ONE_AND_A_HALF));
        assertEquals(9216, GameConstants.mul(-ONE_AND_A_HALF, -ONE_AND_A_HALF));
        assertEquals(1, GameConstants.mul(HALF, 1));
        assertEquals(0, GameConstants.mul(1, 1));
        assertEquals(-18432, GameConstants.mul(GameConstants.toFixed(3), -ONE_AND_A_HALF));
        assertEquals(0, GameConstants.mul(0, ONE_AND_A_HALF));
        try {
            // 1000.5 squared is about 1001000, more than the largest value an int can hold with 12
            // fractional bits (524288), so mul must throw.
            GameConstants.mul(GameConstants.toFixed(1000) + HALF, GameConstants.toFixed(1000) + HALF);
            throw new AssertionError("a product past the range must throw");
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void divKeepsTheSignAndThrowsOnZero() {
        // 1/3 is 1365.33 units and comes back as 1365.
        assertEquals(1365, GameConstants.div(4096, GameConstants.toFixed(3)));
        assertEquals(12288, GameConstants.div(ONE_AND_A_HALF, HALF));
        assertEquals(-12288, GameConstants.div(-ONE_AND_A_HALF, HALF));
        assertEquals(-12288, GameConstants.div(ONE_AND_A_HALF, -HALF));
        assertEquals(-ONE_AND_A_HALF, GameConstants.div(-ONE_AND_A_HALF, 4096));
        // 100 / 0.5 = 200, and the result may be up to 8 units off.
        assertEquals(GameConstants.toFixed(200), GameConstants.div(GameConstants.toFixed(100), HALF), 8);
        try {
            GameConstants.div(4096, 0);
            throw new AssertionError("dividing by zero must throw");
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void sinAndCosHaveTheRightSignInEachQuadrant() {
        assertEquals(4096, GameConstants.sin(degrees(90)));
        assertEquals(-4096, GameConstants.sin(degrees(270)));
        assertEquals(-4096, GameConstants.cos(degrees(180)));
        assertEquals(4096, GameConstants.cos(0));
        int[][] signs = {{45, 1, 1}, {135, 1, -1}, {225, -1, -1}, {315, -1, 1}};
        for (int[] q : signs) {
            // 2896 is 4096 × √2/2, the size of sin and cos at 45 degrees, allowed 25 units of
            // error.
            assertEquals(q[1] * 2896, GameConstants.sin(degrees(q[0])), 25);
            assertEquals(q[2] * 2896, GameConstants.cos(degrees(q[0])), 25);
        }
        // Negative angles and whole turns wrap.
        assertEquals(GameConstants.sin(degrees(270)), GameConstants.sin(-degrees(90)));
    }

    @Test
    public void atan2GivesTheHeadingInEachQuadrantAndOnTheAxes() {
        assertEquals(degrees(45), GameConstants.atan2(4096, 4096), 4);
        // The first argument is y and the second is x, as atan2(4096, 0) giving 90 degrees shows;
        // the third and fourth quadrants come back as 225 and 315 degrees, not as negative angles.
        assertEquals(degrees(135), GameConstants.atan2(4096, -4096), 4);
        assertEquals(degrees(225), GameConstants.atan2(-4096, -4096), 4);
        assertEquals(degrees(315), GameConstants.atan2(-4096, 4096), 4);
        assertEquals(degrees(90), GameConstants.atan2(4096, 0));
        assertEquals(degrees(270), GameConstants.atan2(-4096, 0));
        assertEquals(0, GameConstants.atan2(0, 4096));
        assertEquals(degrees(180), GameConstants.atan2(0, -4096), 4);
    }

    @Test
    public void acosIsTheQuarterTurnLessAsin() {
        assertEquals(0, GameConstants.acos(4096), 4);
        // acos(0.5) is 60 degrees, allowed 8 units of error.
        assertEquals(degrees(60), GameConstants.acos(HALF), 8);
        assertEquals(degrees(90), GameConstants.acos(0), 4);
        assertEquals(degrees(180), GameConstants.acos(-4096), 8);
    }

    @Test
    public void sqrtOfSquaresAndOfNothing() {
        assertEquals(GameConstants.toFixed(2), GameConstants.sqrt(GameConstants.toFixed(4)));
        // 1024 is 0.25, and its root 0.5 is 2048.
        assertEquals(HALF, GameConstants.sqrt(1024));
        assertEquals(5793, GameConstants.sqrt(GameConstants.toFixed(2)), 2);
        assertEquals(0, GameConstants.sqrt(0));
        // A negative input gives 0 and does not throw.
        assertEquals(0, GameConstants.sqrt(-4096));
        assertEquals(10, GameConstants.isqrt(100));
        // isqrt works on plain ints and rounds down: √17 ≈ 4.12 gives 4.
        assertTrue(GameConstants.isqrt(17) == 4);
    }
}
