package unnamed;

/** An operation's state: IN_PROGRESS until it ends in SUCCESS or FAILURE. */
public final class TaskState {
    public volatile String value = "IN_PROGRESS";
}
