/*
 * Reuses PorterDuffColorFilter objects. obtain keys each filter by its colour and mode, and the
 * shared LruCache keeps the six most recently used.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.LruCache;

import java.util.Arrays;

/** The last few tint filters, shared; callers lock on TintModes.class. */
public final class ColorFilterCache {
    private static final LruCache<Object, PorterDuffColorFilter> FILTERS = new LruCache<>(6);

    private ColorFilterCache() {
    }

    public static PorterDuffColorFilter obtain(int color, PorterDuff.Mode mode) {
        // Arrays.asList gives a key with value equality, so the same colour and mode find the same
        // filter.
        Object key = Arrays.asList(color, mode);
        PorterDuffColorFilter filter = FILTERS.get(key);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            FILTERS.put(key, filter);
        }
        return filter;
    }
}
