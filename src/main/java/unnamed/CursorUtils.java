package unnamed;

import android.database.Cursor;

public final class CursorUtils {
    private CursorUtils() {
    }

    /** The index of the named column, or -1 when the cursor has none. */
    public static int getColumnIndex(Cursor cursor, String name) {
        return cursor.getColumnIndex(name);
    }
}
