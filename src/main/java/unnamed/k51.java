package unnamed;

/** A seek map: the seek points around a time. */
public interface k51 {
    j51 e(long timeUs);
}
