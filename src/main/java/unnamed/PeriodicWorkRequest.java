package unnamed;

/** A work request: what the work manager schedules. */
public final class PeriodicWorkRequest {
    public final WorkSpec workSpec;

    public PeriodicWorkRequest(WorkSpec spec) {
        workSpec = spec;
    }
}
