package unnamed;

/** An extractor output that starts at a byte offset of the stream. */
public final class StartOffsetExtractorOutput {
    public final long startOffset;

    public StartOffsetExtractorOutput(long startOffset) {
        this.startOffset = startOffset;
    }
}
