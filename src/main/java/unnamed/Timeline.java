package unnamed;

/** A timeline of periods, as media-period tracking reads it; the caller hands it in. */
public interface Timeline {
    /** Whether the timeline has no periods. */
    boolean isEmpty();

    /** The uid of the period at the index. */
    Object getUidOfPeriod(int periodIndex);

    /** Fills the period with the one at the index and returns it. */
    Period getPeriod(int periodIndex, Period period, boolean setIds);

    /** The index of the period with the uid, or -1. */
    int getIndexOfPeriod(Object uid);
}
