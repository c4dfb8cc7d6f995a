package unnamed;

/** The completer of an operation's future; cancellationFuture is set when that future is cancelled. */
public final class TaskRequest {
    public ResolvableResult cancellationFuture;
    public CompleterFuture future;
    public Object tag;
}
