package unnamed;

import java.util.Collections;

/** A piece of periodic work: its worker, interval and flex (ms) and its constraints. */
public final class WorkSpec {
    public final Class<?> workerClass;
    public long intervalDuration;
    public long flexDuration;
    public WorkConstraints constraints = new WorkConstraints(new NetworkRequestCompat(null), NetworkType.NOT_REQUIRED,
            false, false, false, false, -1L, -1L, Collections.emptySet());

    public WorkSpec(Class<?> workerClass) {
        this.workerClass = workerClass;
    }
}
