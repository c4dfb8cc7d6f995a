package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.UndispatchedCoroutine;

public final class RuntimeHelpers {
    private RuntimeHelpers() {
    }

    /**
     * The undispatched coroutine up the delegate's frames that takes over the thread state, or
     * null when there is none (the caller then restores the state itself).
     */
    public static UndispatchedCompletion updateUndispatchedCompletion(Continuation<?> delegate,
                                                                      CoroutineContext context, Object threadState) {
        UndispatchedCoroutine<?> coroutine = CoroutineContextKt.updateUndispatchedCompletion(delegate, context, threadState);
        return coroutine == null ? null : new UndispatchedCompletion(coroutine);
    }

    public static final class UndispatchedCompletion {
        private final UndispatchedCoroutine<?> coroutine;

        UndispatchedCompletion(UndispatchedCoroutine<?> coroutine) {
            this.coroutine = coroutine;
        }

        /** Hands the thread state back; true when the caller must restore it now. */
        public boolean isTransparent() {
            return coroutine.clearThreadContext();
        }
    }

    /** Index of value in the first size sorted entries, else the inverse of its insertion point. */
    public static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
