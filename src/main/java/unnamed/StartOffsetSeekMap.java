package unnamed;

public final class StartOffsetSeekMap extends ForwardingSeekMap {
    public final StartOffsetExtractorOutput output;

    public StartOffsetSeekMap(StartOffsetExtractorOutput offset, SeekMap source, SeekMap delegate) {
        super(source);
        this.output = offset;
        this.seekMap = delegate;
    }

    public final SeekMap seekMap;

    /**
     * Shifts the position of both seek points by output.startOffset. For example, with a start
     * offset of 10, points (p,100) and (q,200) become (p,110) and (q,210).
     */
    @Override
    public final SeekPoints getSeekPoints(long referenceTime) {
        SeekPoints range = this.seekMap.getSeekPoints(referenceTime);
        long offset = this.output.startOffset;
        return new SeekPoints(new SeekPoint(range.first.timeUs, range.first.position + offset), new SeekPoint(range.second.timeUs, range.second.position + offset));
    }
}
