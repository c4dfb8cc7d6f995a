package unnamed;

/** A work-manager task; the project uses kind 0, which cancels the unique work "moonkept-chores". */
public final class ub implements Finishable {
    private final nr1 manager;

    public ub(nr1 manager, int kind) {
        this.manager = manager;
    }

    @Override
    public void a() {
        manager.cancelUniqueWork("moonkept-chores");
    }
}
