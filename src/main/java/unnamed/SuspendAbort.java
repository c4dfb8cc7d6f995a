package unnamed;

import java.util.concurrent.CancellationException;

/** Ends a flow collection early; token names the collector that raised it. */
public final class SuspendAbort extends CancellationException {
    public final Object token;

    public SuspendAbort(Object token) {
        super("Flow was aborted, no more elements needed");
        this.token = token;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
