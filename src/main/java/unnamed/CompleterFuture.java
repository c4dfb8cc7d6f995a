package unnamed;

/** The future handed out for a TaskRequest: delegate completes when the operation ends. */
public final class CompleterFuture {
    public final TaskRequest request;
    public final ResolvableResult delegate = new ResolvableResult();

    public CompleterFuture(TaskRequest request) {
        this.request = request;
    }
}
