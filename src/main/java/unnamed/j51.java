package unnamed;

/** The seek points at or before (a) and after (b) a time. */
public final class j51 {
    public final m51 a;
    public final m51 b;

    public j51(m51 a, m51 b) {
        this.a = a;
        this.b = b;
    }
}
