package io.fpt.lib.events;

public final class LongParser {
    /**
     * Returns 0 for null, non-numeric or out-of-range text; for example "4.2" gives 0.
     */
    public static long toLongOrZero(String value) {
        long r = 0L;
        try {
            r = Long.parseLong(value);
        } catch (NumberFormatException ex) {
            r = 0L;
        }
        return r;
    }
}
