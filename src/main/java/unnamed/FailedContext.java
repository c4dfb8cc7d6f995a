package unnamed;

/**
 * Delegates everything to the wrapped context and keeps the error it was created with.
 */
public final class FailedContext implements Context {
    /**
     * plus, get and minusKey return the wrapped context's results, so the error is not carried
     * into derived contexts.
     */
    public final Context context;
    public final Throwable error;

    public FailedContext(Context context, Throwable error) {
        this.context = context;
        this.error = error;
    }

    @Override
    public final Object fold(Object initial, Operation operation) {
        return context.fold(initial, operation);
    }

    @Override
    public final Context plus(Context context) {
        return this.context.plus(context);
    }

    @Override
    public final Element get(Key key) {
        return context.get(key);
    }

    @Override
    public final Context minusKey(Key key) {
        return context.minusKey(key);
    }
}
