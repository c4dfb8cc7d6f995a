package unnamed;

/** The failure a callback is resumed with. */
public class FailureException extends RuntimeException {
    public FailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
