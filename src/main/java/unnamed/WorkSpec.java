package unnamed;

import java.util.Collections;

/** A piece of periodic work: its worker, interval h and flex i (ms) and its constraints. */
public final class WorkSpec {
    public final Class<?> workerClass;
    public long h;
    public long i;
    public WorkConstraints constraints = new WorkConstraints(new gr0(null), NetworkType.NOT_REQUIRED,
            false, false, false, false, -1L, -1L, Collections.emptySet());

    public WorkSpec(Class<?> workerClass) {
        this.workerClass = workerClass;
    }
}
