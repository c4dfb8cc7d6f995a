/*
 * Runs the block inside a tracer section and sets the state to SUCCESS or FAILURE. It then
 * completes the request's future with that state or with the thrown error.
 */
package unnamed;

/** Runs an operation's block in a traced section, records how it ended and completes its future. */
public final class OperationTask implements Runnable {
    private final Tracer tracer;
    private final String label;
    private final Finishable block;
    private final TaskState state;
    private final TaskRequest request;

    public OperationTask(Tracer tracer, String label, Finishable block, TaskState state, TaskRequest request) {
        this.tracer = tracer;
        this.label = label;
        this.block = block;
        this.state = state;
        this.request = request;
    }

    @Override
    public void run() {
        tracer.beginSection(label);
        try {
            block.run();
            state.value = "SUCCESS";
            request.future.delegate.set(state.value);
        } catch (Throwable t) {
            state.value = "FAILURE";
            request.future.delegate.setException(t);
        } finally {
            // Ends the section on both paths.
            tracer.endSection();
        }
    }
}
