package unnamed;

/** An extractor output that starts at byte offset j of the stream. */
public final class ak {
    public final long j;

    public ak(long j) {
        this.j = j;
    }
}
