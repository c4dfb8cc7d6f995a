package unnamed;

/** An operation's state: IN_PROGRESS until it ends in SUCCESS or FAILURE (with its error). */
public final class TaskState {
    public volatile String value = "IN_PROGRESS";
    public volatile Throwable error;
}
