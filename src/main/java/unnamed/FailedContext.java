/*
 * Pairs a coroutine context with a Throwable while answering every CoroutineContext operation from
 * the wrapped context alone. Lookups and folds see only the inner context's elements. The results
 * of plus and minusKey are built from the inner context, so they do not carry the error.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

/**
 * Delegates everything to the wrapped context and keeps the error it was created with.
 */
public final class FailedContext implements CoroutineContext {
    public final CoroutineContext context;
    /**
     * Only stored here; none of the overridden operations read it.
     */
    public final Throwable error;

    public FailedContext(CoroutineContext context, Throwable error) {
        this.context = context;
        this.error = error;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return context.fold(initial, operation);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return this.context.plus(context);
    }

    @Override
    public final Element get(Key key) {
        return context.get(key);
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        return context.minusKey(key);
    }
}
