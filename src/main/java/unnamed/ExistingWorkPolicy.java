package unnamed;

/** What enqueuing unique work does when work of that name exists. */
public enum ExistingWorkPolicy {
    /** Leaves the existing work as it is. */
    KEEP
}
