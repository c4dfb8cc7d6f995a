package unnamed;

/** A seek map that forwards to the one it wraps. */
public class w00 implements k51 {
    public final k51 a;

    public w00(k51 a) {
        this.a = a;
    }

    @Override
    public j51 e(long timeUs) {
        return a.e(timeUs);
    }
}
