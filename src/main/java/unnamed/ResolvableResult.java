package unnamed;

import java.util.concurrent.CompletableFuture;

/** A future completed from outside with a value or an exception. */
public final class ResolvableResult extends CompletableFuture<Object> {
    public boolean set(Object value) {
        return complete(value);
    }

    public boolean setException(Throwable error) {
        return completeExceptionally(error);
    }
}
