package unnamed;

/** A seek map that forwards to the one it wraps. */
public class ForwardingSeekMap implements SeekMap {
    public final SeekMap wrapped;

    public ForwardingSeekMap(SeekMap wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        return wrapped.getSeekPoints(timeUs);
    }
}
