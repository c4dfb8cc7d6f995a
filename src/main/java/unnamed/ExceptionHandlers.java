package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registered handlers that see every uncaught coroutine exception. */
public final class ExceptionHandlers {
    public static final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private ExceptionHandlers() {
    }

    public interface Handler {
        void handleException(Throwable exception);
    }
}
