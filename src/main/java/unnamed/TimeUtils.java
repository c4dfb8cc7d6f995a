/*
 * Holds one static conversion from milliseconds to microseconds and cannot be instantiated.
 */
package unnamed;

public final class TimeUtils {
    private TimeUtils() {
    }

    /** Milliseconds to microseconds. */
    public static long convert(long ms) {
        // For example, 2 ms gives 2000 µs.
        return ms * 1000L;
    }
}
