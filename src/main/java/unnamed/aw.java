package unnamed;

/** The player, as media-period tracking reads it; the caller hands it in. */
public interface aw {
    /** The current timeline. */
    hi1 q0();

    /** The index of the current period in the timeline. */
    int L();

    /** Whether an ad is playing. */
    boolean k();

    /** The ad group of the playing ad, or -1. */
    int V();

    /** The index of the playing ad in its group, or -1. */
    int g0();

    /** The content position in the window, in milliseconds. */
    long O0();
}
