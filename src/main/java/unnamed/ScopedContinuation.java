package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/** A continuation that carries its delegate's thread context elements (count or element) for an undispatched resume. */
public final class ScopedContinuation<T> implements Continuation<T> {
    public final Continuation<T> delegate;
    public final Object countOrElement;

    public ScopedContinuation(Continuation<T> delegate, Object countOrElement) {
        this.delegate = delegate;
        this.countOrElement = countOrElement;
    }

    @Override
    public CoroutineContext getContext() {
        return delegate.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        delegate.resumeWith(result);
    }
}
