package unnamed;

/** Builds a periodic work request (kind 1) for a worker class; the caller fills in its spec. */
public final class PeriodicWorkRequestBuilder {
    public final WorkSpec workSpec;

    public PeriodicWorkRequestBuilder(Class<?> worker, int kind) {
        workSpec = new WorkSpec(worker);
    }

    public PeriodicWorkRequest build() {
        return new PeriodicWorkRequest(workSpec);
    }
}
