package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

/** A connection to an open SQLite database whose queries give rewindable cursors. */
public final class DatabaseConnection {
    public final SQLiteDatabase db;

    public DatabaseConnection(SQLiteDatabase db) {
        this.db = db;
    }

    public Rows query(String sql, String... args) {
        return new Rows(db.rawQuery(sql, args));
    }

    public static final class Rows extends CursorWrapper {
        Rows(Cursor cursor) {
            super(cursor);
        }

        /** Goes back before the first row. */
        public void reset() {
            moveToPosition(-1);
        }
    }
}
