package unnamed;

/** A timeline of periods, as media-period tracking reads it; the caller hands it in. */
public interface hi1 {
    /** Whether the timeline has no periods. */
    boolean p();

    /** The uid of the period at the index. */
    Object l(int periodIndex);

    /** Fills the period with the one at the index and returns it. */
    ei1 f(int periodIndex, ei1 period, boolean setIds);

    /** The index of the period with the uid, or -1. */
    int b(Object uid);
}
