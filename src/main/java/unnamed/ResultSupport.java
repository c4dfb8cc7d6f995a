package unnamed;

/** Its class tags a TaskRequest whose work has not been handed to an executor yet. */
public final class ResultSupport {
    private ResultSupport() {
    }
}
