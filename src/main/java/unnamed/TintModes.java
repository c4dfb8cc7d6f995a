/*
 * Holds the default PorterDuff tint mode, SRC_IN, and cannot be instantiated.
 */
package unnamed;

import android.graphics.PorterDuff;

public final class TintModes {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    private TintModes() {
    }
}
