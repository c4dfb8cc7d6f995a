package unnamed;

import android.database.Cursor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/** Reads a table's foreign keys and indices from SQLite's PRAGMA queries. */
public final class SchemaReader {
    private SchemaReader() {
    }

    /** The column pairs of a PRAGMA foreign_key_list cursor, sorted by id and seq; leaves the cursor at its end. */
    public static List<ForeignKeyColumnInfo> readForeignKeys(Cursor cursor) {
        int id = CursorUtils.getColumnIndex(cursor, "id");
        int seq = CursorUtils.getColumnIndex(cursor, "seq");
        int from = CursorUtils.getColumnIndex(cursor, "from");
        int to = CursorUtils.getColumnIndex(cursor, "to");
        List<ForeignKeyColumnInfo> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(new ForeignKeyColumnInfo((int) cursor.getLong(id), (int) cursor.getLong(seq),
                    cursor.getString(from), cursor.getString(to)));
        }
        Collections.sort(result);
        return result;
    }

    /** The named index's key columns in order, or null when PRAGMA index_xinfo cannot be read. */
    public static IndexInfo readIndex(DatabaseConnection db, String name, boolean unique) {
        try (DatabaseConnection.Rows cursor = db.query("SELECT * FROM pragma_index_xinfo(?)", name)) {
            int seqno = CursorUtils.getColumnIndex(cursor, "seqno");
            int cid = CursorUtils.getColumnIndex(cursor, "cid");
            int column = CursorUtils.getColumnIndex(cursor, "name");
            int desc = CursorUtils.getColumnIndex(cursor, "desc");
            if (seqno == -1 || cid == -1 || column == -1 || desc == -1) {
                return null;
            }
            TreeMap<Integer, String> columns = new TreeMap<>();
            TreeMap<Integer, String> orders = new TreeMap<>();
            while (cursor.moveToNext()) {
                // A negative cid is the rowid or an expression, not a key column.
                if (cursor.getInt(cid) < 0) {
                    continue;
                }
                int position = cursor.getInt(seqno);
                columns.put(position, cursor.getString(column));
                orders.put(position, cursor.getLong(desc) > 0 ? "DESC" : "ASC");
            }
            return new IndexInfo(name, unique, new ArrayList<>(columns.values()), new ArrayList<>(orders.values()));
        }
    }
}
