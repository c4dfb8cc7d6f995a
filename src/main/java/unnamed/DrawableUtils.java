package unnamed;

import android.graphics.drawable.Drawable;

/** Drawable checks. */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * Whether the drawable may be mutated. Only drawables of platforms older than the app's minimum
     * (API 21) broke on mutate(), so every drawable may be.
     */
    public static boolean canSafelyMutateDrawable(Drawable drawable) {
        return true;
    }
}
