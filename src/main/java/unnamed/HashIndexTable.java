package unnamed;

/** A hash-ordered table: the first size entries of hashes are sorted, values[i] belongs to hashes[i]. */
public final class HashIndexTable {
    public int[] hashes;
    public Object[] values;
    public int size;

    public HashIndexTable(int[] hashes, Object[] values, int size) {
        this.hashes = hashes;
        this.values = values;
        this.size = size;
    }
}
