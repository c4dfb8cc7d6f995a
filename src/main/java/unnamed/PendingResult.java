package unnamed;

/** An enqueued operation: its state and the future that completes when it ends. */
public final class PendingResult {
    public final TaskState state;
    public final CompleterFuture future;

    public PendingResult(TaskState state, CompleterFuture future) {
        this.state = state;
        this.future = future;
    }
}
