package unnamed;

/** Builds a periodic work request (kind 1) for a worker class; the caller fills in its spec. */
public final class ws0 {
    public final WorkSpec b;

    public ws0(Class<?> worker, int kind) {
        b = new WorkSpec(worker);
    }

    public xt0 a() {
        return new xt0(b);
    }
}
