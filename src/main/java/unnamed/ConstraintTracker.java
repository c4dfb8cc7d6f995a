package unnamed;

import kotlinx.coroutines.flow.Flow;

/** Watches one kind of work constraint. */
public interface ConstraintTracker {
    /** Whether this tracker has a say over the work's constraints. */
    boolean isSatisfied(WorkSpec workSpec);

    /** Reports, as it changes, whether the constraint is met. */
    Flow<Boolean> observeNetwork(WorkConstraints constraints);
}
