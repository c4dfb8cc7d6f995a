package unnamed

/** A table's schema as SQLite reports it; indices is null when they could not be read. */
data class TableSchema(
    @JvmField val name: String,
    @JvmField val columns: Map<String, ColumnSchema>,
    @JvmField val foreignKeys: Set<ForeignKeyInfo>,
    @JvmField val indices: Set<IndexInfo>?
)

/** A column; primaryKeyPosition is 0 when it is not part of the primary key, createdFrom 2 means read from the database. */
data class ColumnSchema(
    @JvmField val primaryKeyPosition: Int,
    @JvmField val createdFrom: Int,
    @JvmField val name: String,
    @JvmField val type: String?,
    @JvmField val defaultValue: String?,
    @JvmField val notNull: Boolean
)

data class ForeignKeyInfo(
    @JvmField val referenceTable: String,
    @JvmField val onDelete: String,
    @JvmField val onUpdate: String,
    @JvmField val columnNames: List<String?>,
    @JvmField val referenceColumnNames: List<String?>
)

/** One column pair of foreign key id, in the order seq gives. */
data class ForeignKeyColumnInfo(
    @JvmField val id: Int,
    @JvmField val seq: Int,
    @JvmField val fromColumn: String,
    @JvmField val toColumn: String
) : Comparable<ForeignKeyColumnInfo> {
    override fun compareTo(other: ForeignKeyColumnInfo): Int =
        if (id != other.id) id - other.id else seq - other.seq
}

/** An index with its columns and their orders ("ASC" or "DESC"). */
data class IndexInfo(
    @JvmField val name: String,
    @JvmField val unique: Boolean,
    @JvmField val columns: List<String>,
    @JvmField val orders: List<String>
)
