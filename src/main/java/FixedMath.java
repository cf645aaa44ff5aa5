/**
 * Fixed-point arithmetic in a long with 24 fraction bits, so 1.0 is 16777216. Whole numbers
 * convert by shifting; fixedToLong first adds one half through roundFixed, and divideFixed takes
 * shortcuts when the divisor is exactly one or a whole number.
 */
public abstract class FixedMath {

    private static int FRACTION_BITS = 24;
    private static long ONE = 16777216L;
    private static long FRACTION_MASK = 16777215L;
    private static long PI = 52707178L;

    private static long[] powersOfE = {
        ONE,         
        45605201L,   
        123967790L,  
        336979391L,  
        916004956L    
    };

    public static long fixedToLong(long fixed) {
        if (fixed < 0L) {
            // Rounding works on the magnitude, so it is symmetric: 1.5 gives 2 and -1.5 gives -2.
            return -(roundFixed(-fixed, 0) >> FRACTION_BITS);
        } else {
            return roundFixed(fixed, 0) >> FRACTION_BITS;
        }
    }

    public static long longToFixed(long value) {
        return value << FRACTION_BITS;
    }

    // Adds one half, away from zero, so that the following shift rounds.
    private static long roundFixed(long value, int denominator) {
        // Both operands are whole, so divideFixed returns (5 << 24) / 10 = 8388608, which is 0.5.
        long result = divideFixed(5L << FRACTION_BITS, 10L << FRACTION_BITS);
        if (value < 0L) {
            result = -result;
        }
        return value + result;
    }

    /**
     * Signs are stripped and reapplied at the end, so the loop below only handles non-negative
     * values.
     */
    public static long divideFixed(long a, long b) {
        int negative = 0;
        int fracBits = FRACTION_BITS;
        if (b == ONE) {
            return a;
        } else if ((b & FRACTION_MASK) == 0L) {
            // Example: 3.0 / 2.0 is (3 << 24) / 2 = 25165824, which is 1.5.
            return a / (b >> fracBits);
        } else {
            if ((a < 0L && b > 0L) || (a > 0L && b < 0L)) {
                negative = 1;
            }

            if (a < 0L) {
                a = -a;
            }
            if (b < 0L) {
                b = -b;
            }

            // Drop precision until the shifted dividend fits into a long.
            while (true) {
                long maxVal = a < b ? b : a;
                // a << fracBits fits only when a < 2^(63 - fracBits); each pass halves both
                // operands, keeping their ratio, and gives up one fraction bit that the final
                // shift refills with zeros.
                if (maxVal < 1L << (63 - fracBits)) {
                    long result = (a << fracBits) / b << (FRACTION_BITS - fracBits);
                    if (negative != 0) {
                        result = -result;
                    }
                    return result;
                }
                a >>= 1;
                b >>= 1;
                --fracBits;
            }
        }
    }
}
