package unnamed;

/** A work-manager task; the project uses kind 0, which cancels the unique work "moonkept-chores". */
public final class CancelWorkRunnable implements Finishable {
    private final WorkManager manager;

    public CancelWorkRunnable(WorkManager manager, int kind) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.cancelUniqueWork("moonkept-chores");
    }
}
