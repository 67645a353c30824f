/*
 * Converts text to a long and falls back to 0 whenever Long.parseLong rejects it, as with null, ""
 * or "1.5"; "42" gives 42.
 */
package io.fpt.lib.events;

public final class LongParser {
    public static long toLongOrZero(String value) {
        long result = 0L;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException ex) {
            result = 0L;
        }
        return result;
    }
}
