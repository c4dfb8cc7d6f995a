/*
 * Turns throwables into Kotlin failure results, or logs them as errors under the tag "moonkept".
 */
package unnamed;

import android.util.Log;

public final class Exceptions {
    private Exceptions() {
    }

    /** A failure whose result nobody reads. */
    public static Object ignoreFailure(Throwable throwable) {
        // Wraps the throwable as a Kotlin Result failure value.
        return kotlin.ResultKt.createFailure(throwable);
    }

    public static void log(Throwable throwable) {
        Log.e("moonkept", "unexpected failure", throwable);
    }
}
