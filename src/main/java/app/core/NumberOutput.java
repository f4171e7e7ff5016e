package app.core;

/**
 * Writes ints and longs as decimal digits into byte or char buffers with no padding and returns
 * the index after the last digit. Callers must leave room: up to 11 characters for an int and 20
 * for a long.
 */
public final class NumberOutput
{
    /**
     * The minimum values cannot be negated without overflow, so they are copied from these
     * strings.
     */
    static final String MIN_INT_STRING = String.valueOf(Integer.MIN_VALUE);
    static final String MIN_LONG_STRING = String.valueOf(Long.MIN_VALUE);

    /**
     * Each entry packs the three ASCII digits of its index, most significant in bits 16 to 23.
     * Example: index 47 holds '0' << 16 | '4' << 8 | '7'.
     */
    private final static int[] DIGIT_TRIPLETS = new int[1000];

    private final static String[] SMALL_INT_STRINGS = new String[] {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"
    };

    private final static String[] NEG_INT_STRINGS = new String[] {
        "-1", "-2", "-3", "-4", "-5", "-6", "-7", "-8", "-9", "-10"
    };

    static {
        /* Let's fill it with regular 3-digit int outputs, except that
         * instead of prepending 3-digit strings, lets shift left
         */
        for (int i = 0, ix = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                for (int k = 0; k < 10; ++k) {
                    DIGIT_TRIPLETS[ix++] = (i+'0') << 16 | ((j + '0') << 8) | (k + '0');
                }
            }
        }
    }

    /**
     * Always three digits with leading zeros kept; value must be 0..999. Example: 7 writes '007'.
     */
    private static int writeThreeBytes(int value, byte[] b, int ptr)
    {
        int triplet = DIGIT_TRIPLETS[value];
        b[ptr++] = (byte) (triplet >> 16);
        b[ptr++] = (byte) (triplet >> 8);
        b[ptr++] = (byte) triplet;
        return ptr;
    }


    private static int writeThreeChars(int value, char[] b, int ptr)
    {
        int triplet = DIGIT_TRIPLETS[value];
        b[ptr++] = (char) (triplet >> 16);
        // A char cast keeps 16 bits, so the mask strips the higher digit packed above; the byte
        // versions get this from the cast itself.
        b[ptr++] = (char) ((triplet >> 8) & 0x7F);
        b[ptr++] = (char) (triplet & 0x7F);
        return ptr;
    }


    /**
     * One to three digits without leading zeros; value must be 0..999. Example: 42 writes '42'.
     */
    private static int writeSmallBytes(int value, byte[] b, int ptr)
    {
        int triplet = DIGIT_TRIPLETS[value];
        if (value > 9)
        { if (value > 99)
        { b[ptr++] = (byte)(triplet >> 16);
        }
            b[ptr++] = (byte)(triplet >> 8);
        }
        b[ptr++] = (byte)triplet;
        return ptr;
    }


    private static int writeSmallChars(int value, char[] b, int ptr)
    {
        int triplet = DIGIT_TRIPLETS[value];
        if (value > 9)
        { if (value > 99)
        { b[ptr++] = (char) (triplet >> 16);
        }
            b[ptr++] = (char) ((triplet >> 8) & 0x7F);
        }
        b[ptr++] = (char)(triplet & 0x7F);
        return ptr;
    }


    /**
     * Always nine digits as three padded triplets; value must be 0..999,999,999. Example:
     * 1,234,567 writes '001234567'.
     */
    private static int writeMediumBytes(int value, byte[] b, int ptr)
    {
        int hi = value / 1000;
        value -= (hi * 1000);
        int hiHi = hi / 1000;
        int ix = DIGIT_TRIPLETS[hiHi];
        b[ptr++] = (byte) (ix >> 16);
        b[ptr++] = (byte) (ix >> 8);
        b[ptr++] = (byte) ix;
        hiHi = (hi - (hiHi * 1000));
        ix = DIGIT_TRIPLETS[hiHi];
        b[ptr++] = (byte) (ix >> 16);
        b[ptr++] = (byte) (ix >> 8);
        b[ptr++] = (byte) ix;
        ix = DIGIT_TRIPLETS[value];
        b[ptr++] = (byte) (ix >> 16);
        b[ptr++] = (byte) (ix >> 8);
        b[ptr++] = (byte) ix;
        return ptr;
    }


    private static int writeMediumChars(int value, char[] b, int ptr)
    {
        int hi = value / 1000;
        value -= (hi * 1000);
        int hiHi = hi / 1000;
        int ix = DIGIT_TRIPLETS[hiHi];
        b[ptr++] = (char) (ix >> 16);
        b[ptr++] = (char) ((ix >> 8) & 0x7F);
        b[ptr++] = (char) (ix & 0x7F);
        hiHi = (hi - (hiHi * 1000));
        ix = DIGIT_TRIPLETS[hiHi];
        b[ptr++] = (char) (ix >> 16);
        b[ptr++] = (char) ((ix >> 8) & 0x7F);
        b[ptr++] = (char) (ix & 0x7F);
        ix = DIGIT_TRIPLETS[value];
        b[ptr++] = (char) (ix >> 16);
        b[ptr++] = (char) ((ix >> 8) & 0x7F);
        b[ptr++] = (char) (ix & 0x7F);
        return ptr;
    }

    /**
     * Casting each char to a byte works because every character of the string is ASCII.
     */
    private static int writeMinIntBytes(byte[] b, int ptr) {
        for (int i = 0, len = MIN_INT_STRING.length(); i < len; ++i) {
            b[ptr++] = (byte) MIN_INT_STRING.charAt(i);
        }
        return ptr;
    }

    private static int writeMinIntChars(char[] b, int ptr) {
        int len = MIN_INT_STRING.length();
        MIN_INT_STRING.getChars(0, len, b, ptr);
        return ptr+len;
    }

    private static int writeMinLongBytes(byte[] b, int ptr) {
        for (int i = 0, len = MIN_LONG_STRING.length(); i < len; ++i) {
            b[ptr++] = (byte) MIN_LONG_STRING.charAt(i);
        }
        return ptr;
    }

    private static int writeMinLongChars(char[] b, int ptr) {
        int len = MIN_LONG_STRING.length();
        MIN_LONG_STRING.getChars(0, len, b, ptr);
        return ptr+len;
    }

    /**
     * No sign handling, and the value must stay below 1,000,000,000 because the leading group goes
     * through writeSmallBytes, which only takes 0..999. Example: 12,345,678 writes '12', '345',
     * '678'.
     */
    private static int writeIntBytes(int i, byte[] b, int ptr)
    {
        if (i < MILLION) { // at most 2 triplets...
            if (i < 1000) {
                return writeSmallBytes(i, b, ptr);
            }
            int thousands = i / 1000;
            return writeBigIntBytes(b, ptr, thousands, i - (thousands * 1000));
        }
        int billions = i / 1000;
        int newi = i - (billions * 1000);
        int millions = billions / 1000;
        ptr = writeSmallBytes(millions, b, ptr);
        billions = billions - (millions * 1000);
        int triplet = DIGIT_TRIPLETS[billions];
        b[ptr++] = (byte) (triplet >> 16);
        b[ptr++] = (byte) (triplet >> 8);
        b[ptr++] = (byte) triplet;
        triplet = DIGIT_TRIPLETS[newi];
        b[ptr++] = (byte) (triplet >> 16);
        b[ptr++] = (byte) (triplet >> 8);
        b[ptr++] = (byte) triplet;
        return ptr;
    }

    private static int writeIntChars(int i, char[] b, int ptr)
    {
        if (i < MILLION) { // at most 2 triplets...
            if (i < 1000) {
                return writeSmallChars(i, b, ptr);
            }
            int thousands = i / 1000;
            return writeBigIntChars(b, ptr, thousands, i - (thousands * 1000));
        }
        int billions = i / 1000;
        int newi = i - (billions * 1000);
        int millions = billions / 1000;
        ptr = writeSmallChars(millions, b, ptr);
        billions = billions - (millions * 1000);
        int triplet = DIGIT_TRIPLETS[billions];
        b[ptr++] = (char) (triplet >> 16);
        b[ptr++] = (char) ((triplet >> 8) & 0x7F);
        b[ptr++] = (char) (triplet & 0x7F);
        triplet = DIGIT_TRIPLETS[newi];
        b[ptr++] = (char) (triplet >> 16);
        b[ptr++] = (char) ((triplet >> 8) & 0x7F);
        b[ptr++] = (char) (triplet & 0x7F);
        return ptr;
    }

    /**
     * Helper method used to output full triplets except for the first one;
     * used when output hi-hi-lo, hi-lo and lo portions.
     */
    private static int writeBigIntBytes(byte[] b, int ptr, int hi, int lo) {
        int triplet = DIGIT_TRIPLETS[hi];
        if (hi > 9) {
            if (hi > 99) { // 3 digits to output
                b[ptr++] = (byte) (triplet >> 16);
            }
            b[ptr++] = (byte) (triplet >> 8);
        }
        b[ptr++] = (byte) triplet;

        triplet = DIGIT_TRIPLETS[lo];
        b[ptr++] = (byte)(triplet >> 16);
        b[ptr++] = (byte)(triplet >> 8);
        b[ptr++] = (byte) triplet;
        return ptr;
    }

    private static int writeBigIntChars(char[] b, int ptr, int hi, int lo) {
        int triplet = DIGIT_TRIPLETS[hi];
        if (hi > 9) {
            if (hi > 99) { // 3 digits to output
                b[ptr++] = (char) (triplet >> 16);
            }
            b[ptr++] = (char) ((triplet >> 8) & 0x7F);
        }
        b[ptr++] = (char) (triplet & 0x7F);

        triplet = DIGIT_TRIPLETS[lo];
        b[ptr++] = (char) (triplet >> 16);
        b[ptr++] = (char) ((triplet >> 8) & 0x7F);
        b[ptr++] = (char) (triplet & 0x7F);
        return ptr;
    }

    /**
     * Method called to serialize an integer as a sequence of bytes,
     * using minimal number of characters (no left-padding)
     *
     * @param b Byte buffer to use for output
     * @param ptr Index into buffer to start output at
     * @param i Integer to encode
     *
     * @return Pointer to position in the buffer after encoded value
     */
    public static int writeIntAsBytes(int i, byte[] b, int ptr)
    {
        // Integer.MIN_VALUE is handled first because -i would overflow back to itself.
        if (i < 0) {
            if (i == Integer.MIN_VALUE) {
                return writeMinIntBytes(b, ptr);
            }
            b[ptr++] = '-';
            i = -i;
        }
        // Lowest triplet is easy, let's print
        if (i < MILLION) { // at most 2 triplets...
            if (i < 1000) {
                if (i < 10) {
                    b[ptr++] = (byte) ('0' + i);
                } else {
                    ptr = writeSmallBytes(i, b, ptr);
                }
            } else {
                int thousands = i / 1000;
                ptr = writeSmallBytes(thousands, b, ptr);
                i -= (thousands * 1000);
                ptr = writeThreeBytes(i, b, ptr);
            }
            return ptr;
        }

        // Let's then use two triplets as separate entities...
        if (i >= BILLION) { // yes, four groups
            i -= BILLION;
            if (i >= BILLION) {
                i -= BILLION;
                b[ptr++] = '2';
            } else {
                b[ptr++] = '1';
            }
            return writeMediumBytes(i, b, ptr);
        }
        // Example: 12,345,678 splits into 12, 345 and 678; only the leading group is unpadded.
        int thousands = i / 1000;
        i -= (thousands * 1000); // value now 3 right-most digits
        int millions = thousands / 1000; // now 2 left-most digits
        thousands -= (millions * 1000); // 3 middle digits
        ptr = writeSmallBytes(millions, b, ptr);
        ptr = writeThreeBytes(thousands, b, ptr);
        ptr = writeThreeBytes(i, b, ptr);
        return ptr;
    }

    /**
     * Method called to serialize an integer as a sequence of chars,
     * using minimal number of digits (no left-padding)
     *
     * @param b Char buffer to use for output
     * @param ptr Index into buffer to start output at
     * @param i Integer to encode
     *
     * @return Pointer to position in the buffer after encoded value
     */
    public static int writeIntAsChars(int i, char[] b, int ptr)
    {
        if (i < 0) {
            if (i == Integer.MIN_VALUE) {
                return writeMinIntChars(b, ptr);
            }
            b[ptr++] = '-';
            i = -i;
        }
        // Lowest triplet is easy, let's print
        if (i < MILLION) { // at most 2 triplets...
            if (i < 1000) {
                if (i < 10) {
                    b[ptr++] = (char) ('0' + i);
                } else {
                    ptr = writeSmallChars(i, b, ptr);
                }
            } else {
                int thousands = i / 1000;
                ptr = writeSmallChars(thousands, b, ptr);
                i -= (thousands * 1000);
                ptr = writeThreeChars(i, b, ptr);
            }
            return ptr;
        }

        // Let's then use two triplets as separate entities...
        if (i >= BILLION) { // yes, four groups
            i -= BILLION;
            if (i >= BILLION) {
                i -= BILLION;
                b[ptr++] = '2';
            } else {
                b[ptr++] = '1';
            }
            return writeMediumChars(i, b, ptr);
        }
        int thousands = i / 1000;
        i -= (thousands * 1000); // value now 3 right-most digits
        int millions = thousands / 1000; // now 2 left-most digits
        thousands -= (millions * 1000); // 3 middle digits
        ptr = writeSmallChars(millions, b, ptr);
        ptr = writeThreeChars(thousands, b, ptr);
        ptr = writeThreeChars(i, b, ptr);
        return ptr;
    }

    /**
     * Method called to serialize a long as a sequence of bytes,
     * with minimal number of digits ("no padding")
     *
     * @param l Long to encode
     * @param b Byte buffer to output integer in
     * @param ptr Index into buffer to start output at
     *
     * @return Pointer to position in the buffer after encoded value
     */
    public static int writeLongAsBytes(long l, byte[] b, int ptr)
    {
        if (l < 0) { // negative
            // Negatives down to Integer.MIN_VALUE + 1 take the int path; Integer.MIN_VALUE itself
            // goes on to the long path.
            if (l > MIN_INT_AS_LONG) { // Among int ones, special case
                return writeIntAsBytes((int) l, b, ptr);
            }
            // Long.MIN_VALUE cannot be negated, so it is copied as text.
            if (l == Long.MIN_VALUE) {
                return writeMinLongBytes(b, ptr);
            }
            b[ptr++] = '-';
            l = -l;
        } else {
            if (l <= MAX_INT_AS_LONG) { // Simple int, except for "upper" end
                return writeIntAsBytes((int) l, b, ptr);
            }
        }
        // Splits off the low nine digits, which are always written padded. Example: 12,345,678,901
        // gives high 12 and low 345,678,901, written '12' and '345678901'.
        long high = l / BILLION_L;
        l -= (high * BILLION_L); // now base-billion
        if (high < BILLION_L) {
            ptr = writeIntBytes((int) high, b, ptr);
        } else {
            // must be 18 or 19
            long high2 = high / BILLION_L;
            high -= (high2 * BILLION_L);
            // high2 is at most 9, since Long.MAX_VALUE is 9,223,372,036,854,775,807.
            ptr = writeSmallBytes((int) high2, b, ptr);
            ptr = writeMediumBytes((int) high, b, ptr);
        }
        ptr = writeMediumBytes((int) l, b, ptr);
        return ptr;
    }

    /**
     * Method called to serialize a long as a sequence of chars,
     * with minimal number of digits ("no padding")
     *
     * @param l Long to encode
     * @param b Char buffer to output integer in
     * @param ptr Index into buffer to start output at
     *
     * @return Pointer to position in the buffer after encoded value
     */
    public static int writeLongAsChars(long l, char[] b, int ptr)
    {
        if (l < 0) { // negative
            if (l > MIN_INT_AS_LONG) { // Among int ones, special case
                return writeIntAsChars((int) l, b, ptr);
            }
            if (l == Long.MIN_VALUE) {
                return writeMinLongChars(b, ptr);
            }
            b[ptr++] = '-';
            l = -l;
        } else {
            if (l <= MAX_INT_AS_LONG) { // Simple int, except for "upper" end
                return writeIntAsChars((int) l, b, ptr);
            }
        }
        long high = l / BILLION_L;
        l -= (high * BILLION_L); // now base-billion
        if (high < BILLION_L) {
            ptr = writeIntChars((int) high, b, ptr);
        } else {
            // must be 18 or 19
            long high2 = high / BILLION_L;
            high -= (high2 * BILLION_L);
            ptr = writeSmallChars((int) high2, b, ptr);
            ptr = writeMediumChars((int) high, b, ptr);
        }
        ptr = writeMediumChars((int) l, b, ptr);
        return ptr;
    }


    /**
     * NaN and infinity have no JSON number form, so they need to be caught before writing.
     */
    public static boolean isNonFiniteDouble(double v) {
        return Double.isNaN(v) || Double.isInfinite(v);
    }

    public static boolean isNonFiniteFloat(float v) {
        return Float.isNaN(v) || Float.isInfinite(v);
    }

    private static int MILLION = 1000000;
    private static int BILLION = 1000000000;

    private static long BILLION_L = 1000000000L;

    private static long MIN_INT_AS_LONG = Integer.MIN_VALUE;
    private static long MAX_INT_AS_LONG = Integer.MAX_VALUE;
}
