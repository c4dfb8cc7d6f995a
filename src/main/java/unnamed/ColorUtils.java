/*
 * Blends two ARGB colours with source-over.
 */
package unnamed;

import android.graphics.Color;

/** Colour compositing. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The foreground colour laid over the background one (source-over). */
    public static int compositeColors(int foreground, int background) {
        int fa = Color.alpha(foreground);
        int ba = Color.alpha(background);
        // Result alpha: for fa = 128 and ba = 255 it is 255; two 128s give 255 - 127*127/255 = 255
        // - 63 = 192.
        int a = 0xFF - (0xFF - ba) * (0xFF - fa) / 0xFF;
        return Color.argb(a, mix(Color.red(foreground), Color.red(background), fa, ba, a),
                mix(Color.green(foreground), Color.green(background), fa, ba, a),
                mix(Color.blue(foreground), Color.blue(background), fa, ba, a));
    }

    private static int mix(int fg, int bg, int fa, int ba, int a) {
        // Each channel is weighted by its alpha share and divided by the result alpha. a == 0
        // happens only when both colours are fully transparent, and returning 0 then avoids
        // dividing by zero.
        return a == 0 ? 0 : (0xFF * fg * fa + bg * ba * (0xFF - fa)) / (a * 0xFF);
    }
}
