package unnamed;

/** A period of a timeline, filled by {@link Timeline#getPeriod}. */
public final class Period {
    /** Where the period starts in its window, in microseconds. */
    public long positionInWindowUs;
    /** The times of the period's ad groups, in microseconds in the period, ascending. */
    public long[] adGroupTimesUs = new long[0];

    /** The index of the first ad group after the position (microseconds in the period), or -1. */
    public int getAdGroupIndexAfterPositionUs(long positionUs) {
        for (int i = 0; i < adGroupTimesUs.length; i++) {
            if (adGroupTimesUs[i] > positionUs) {
                return i;
            }
        }
        return -1;
    }
}
