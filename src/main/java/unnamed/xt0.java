package unnamed;

/** A work request: what the work manager schedules. */
public final class xt0 {
    public final WorkSpec b;

    public xt0(WorkSpec spec) {
        b = spec;
    }
}
