/*
 * Runs coroutine and WorkManager helper pieces from plain Java, passing each Kotlin suspend
 * function an explicit Continuation. The tests resume continuations with values and failures
 * inside or outside a thread-context element, and take the first value of a flow. They also route
 * an exception through the registered handlers and then the thread's uncaught handler, and check
 * the network constraint observer's checks and its callback-driven flow.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.*;
import java.util.*;
import kotlin.*;
import kotlin.coroutines.*;
import kotlinx.coroutines.*;
import kotlinx.coroutines.flow.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class CoroutinePiecesTest {
    /** An outcome whose state is the value, or the failure when it is a Throwable. */
    record Held(Object getState) implements Outcome {
        public Throwable exceptionOf(Object s) { return s instanceof Throwable ? (Throwable) s : null; }

        public Object valueOf(Object s) { return s; }
    }

    @Test
    public void resumeInsideThreadContextAndFailedContext() {
        ThreadLocal<String> local = ThreadLocal.withInitial(() -> "outside");
        // The element sets the thread local to "inside" while a continuation with this context
        // runs, and "outside" applies otherwise.
        CoroutineContext context = ThreadContextElementKt.asContextElement(local, "inside");
        List<Object> seen = new ArrayList<>();
        Continuation<Object> delegate = new Continuation<>() {
            public CoroutineContext getContext() {
                return context;
            }

            public void resumeWith(Object result) {
                seen.add(local.get());
                seen.add(result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : result);
            }
        };
        // Resumed through ScopedContinuation with true, the delegate sees "inside" and the value
        // 42.
        StreamUtils.resumeSafely(new Held(42), new ScopedContinuation<>(delegate, null), true);
        IllegalStateException error = new IllegalStateException();
        // Resumed directly with false, the delegate sees "outside" and the error, unwrapped from
        // Result.Failure.
        StreamUtils.resumeSafely(new Held(error), delegate, false);
        assertEquals(List.of("inside", 42, "outside", error), seen);
        assertEquals("outside", local.get());

        FailureException failure = new FailureException("no", null);
        StreamUtils.resumeWithException(r -> seen.add(r.toString()) ? Unit.INSTANCE : null, failure);
        // The failure arrives as a Result.Failure whose toString is "Failure(" + exception + ")".
        // It is entry 4 because four entries came before it.
        assertEquals("Failure(" + failure + ")", seen.get(4));

        FailedContext failed = new FailedContext(new CoroutineName("job"), error);
        assertEquals(new CoroutineName("job"), failed.get(CoroutineName.Key));
        // Lookups go to the wrapped context, and removing its only element leaves the empty
        // context.
        assertSame(EmptyCoroutineContext.INSTANCE, failed.minusKey(CoroutineName.Key));
    }

    @Test
    public void invokeCoroutineTakesTheFirstValue() throws Exception {
        Flow<Object> values = FlowKt.flowOf(new Object[]{"first", "second"});
        // Of "first" and "second", only the first value is returned.
        assertEquals("first", BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> StreamUtils.invokeCoroutine(values, cont)));
        Object owner = new Object();
        // An abort carrying some other owner escapes runBlocking with the same token.
        Flow<Object> foreign = (collector, cont) -> { throw new SuspendAbort(owner); };
        assertSame(owner, assertThrows(SuspendAbort.class, () -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> StreamUtils.invokeCoroutine(foreign, cont))).token);
    }

    @Test
    public void handleCoroutineExceptionReachesHandlersAndThread() {
        List<Throwable> handled = new ArrayList<>();
        RuntimeException handlerFailure = new RuntimeException();
        // The first handler throws; the second must still receive the error.
        ExceptionHandlers.handlers.add(e -> { throw handlerFailure; });
        ExceptionHandlers.handlers.add(handled::add);
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        List<Throwable> uncaught = new ArrayList<>();
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        IllegalStateException error = new IllegalStateException();
        try {
            // The thread's handler and the handler list are restored in finally, so nothing leaks
            // into other tests.
            StreamUtils.handleCoroutineException(new CoroutineName("ctx"), error);
        } finally {
            thread.setUncaughtExceptionHandler(previous);
            ExceptionHandlers.handlers.clear();
        }
        assertEquals(List.of(error), handled);
        // The failing handler's exception reaches the thread wrapped, with the error suppressed on
        // the wrapper. Then the error itself follows, and it carries a ContextDiagnosticException
        // as suppressed.
        assertSame(handlerFailure, uncaught.get(0).getCause());
        assertSame(error, uncaught.get(0).getSuppressed()[0]);
        assertSame(error, uncaught.get(1));
        assertTrue(error.getSuppressed()[0] instanceof ContextDiagnosticException);
    }

    private static WorkConstraints constraints(NetworkRequest request, NetworkType type) {
        // Only the network request and the network type vary; the other fields are fixed.
        return new WorkConstraints(new NetworkRequestCompat(request), type, false, false, false, false, -1L, -1L, Set.of());
    }

    @Test
    public void networkConstraintObserverReportsTheNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkConstraintObserver observer = new NetworkConstraintObserver(cm);
        WorkSpec spec = new WorkSpec(Object.class);
        // A spec with its default constraints is not satisfied, while both constraint sets built
        // below are.
        assertFalse(observer.isSatisfied(spec));
        spec.constraints = constraints(null, NetworkType.CONNECTED);
        assertTrue(observer.isSatisfied(spec));
        spec.constraints = constraints(new NetworkRequest.Builder().build(), NetworkType.NOT_REQUIRED);
        assertTrue(observer.isSatisfied(spec));

        List<Object> seen = new ArrayList<>();
        Flow<Boolean> flow = observer.observeNetwork(constraints(null, NetworkType.CONNECTED));
        // On the unconfined dispatcher, collection starts inside launch, so the network callback
        // is registered before the next line.
        Job job = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined()), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, cont) -> flow.collect((v, c) -> seen.add(v) ? Unit.INSTANCE : null, cont));
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(7));
        callback.onLost(ShadowNetwork.newInstance(7));
        // Availability gives true and loss gives false, in that order.
        assertEquals(List.of(true, false), seen);
        job.cancel(null);
        // Cancelling the collecting job unregisters the callback.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
