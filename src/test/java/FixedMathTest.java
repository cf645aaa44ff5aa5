/*
 * Checks FixedMath's conversions and division on values with 24 fraction bits, using only JUnit
 * asserts and no emulator.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest {

    /**
     * One in the fixed format: 1 << 24, so ONE / 2 is a half and ONE / 4 a quarter.
     */
    private static final long ONE = 1L << 24;

    @Test
    public void convertsAndRoundsHalvesAwayFromZero() {
        assertEquals(3 * ONE, FixedMath.longToFixed(3));
        assertEquals(-2 * ONE, FixedMath.longToFixed(-2));
        assertEquals(2, FixedMath.fixedToLong(ONE + ONE / 2));
        assertEquals(-2, FixedMath.fixedToLong(-(ONE + ONE / 2)));
        assertEquals(2, FixedMath.fixedToLong(2 * ONE + ONE / 4));
        assertEquals(-1, FixedMath.fixedToLong(-(ONE + ONE / 4)));
    }

    @Test
    public void dividesByIntegerAndFractionalDivisors() {
        assertEquals(5 * ONE, FixedMath.divideFixed(5 * ONE, ONE));
        assertEquals(3 * ONE / 2, FixedMath.divideFixed(3 * ONE, 2 * ONE));
        // Halving the divisor doubles the quotient: 3 / 0.5 gives 6, and the next line shows the
        // sign carries through.
        assertEquals(6 * ONE, FixedMath.divideFixed(3 * ONE, ONE / 2));
        assertEquals(-6 * ONE, FixedMath.divideFixed(-3 * ONE, ONE / 2));
        assertEquals(2 * ONE, FixedMath.divideFixed(3 * ONE, 3 * ONE / 2));
    }
}
