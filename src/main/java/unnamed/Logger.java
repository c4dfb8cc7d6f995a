/*
 * Writes warnings to the Android log under the tag "moonkept".
 */
package unnamed;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void report(String message) {
        Log.w("moonkept", message);
    }
}
