/*
 * Pairs a ClockKey with a long timestamp in two final fields set once by the constructor.
 */
package unnamed;

public final class TimedValue {
    public final ClockKey value;
    public final long timestamp;

    public TimedValue(ClockKey value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
