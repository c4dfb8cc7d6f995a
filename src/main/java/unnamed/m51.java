package unnamed;

/** A seek point: time a (us) at byte position b. */
public final class m51 {
    public final long a;
    public final long b;

    public m51(long a, long b) {
        this.a = a;
        this.b = b;
    }
}
