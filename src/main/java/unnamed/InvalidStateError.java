package unnamed;

/** A state that cannot happen. */
public final class InvalidStateError extends IllegalStateException {
}
