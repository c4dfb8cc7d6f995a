package unnamed;

import kotlin.coroutines.CoroutineContext;

/** Attached to a coroutine exception to name the context it failed in; carries no stack trace. */
public final class ContextDiagnosticException extends RuntimeException {
    public ContextDiagnosticException(CoroutineContext context) {
        super(String.valueOf(context));
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
