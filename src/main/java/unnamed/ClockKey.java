package unnamed;

/** A value read from a clock (the type TimedValue pairs with a timestamp). */
public interface ClockKey {
}
