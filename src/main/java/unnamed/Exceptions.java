package unnamed;

import android.util.Log;

public final class Exceptions {
    private Exceptions() {
    }

    public static String concat2(Object a, Object b) {
        return String.valueOf(a) + b;
    }

    public static String concat3(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    /** A failed result holding the throwable, as Kotlin's runCatching gives it. */
    public static Object failureOf(Throwable throwable) {
        return kotlin.ResultKt.createFailure(throwable);
    }

    /** A failure whose result nobody reads. */
    public static Object ignoreFailure(Throwable throwable) {
        return failureOf(throwable);
    }

    public static void log(Throwable throwable) {
        Log.e("moonkept", "unexpected failure", throwable);
    }
}
