package unnamed;

/** A seek map: the seek points around a time. */
public interface SeekMap {
    SeekPoints getSeekPoints(long timeUs);
}
