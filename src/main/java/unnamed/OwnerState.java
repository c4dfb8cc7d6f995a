package unnamed;

/** A named marker state of a lock's owner. */
public final class OwnerState {
    public final String name;
    // Selects the behaviour of the merged class; 6 is a plain marker.
    public final int type;

    public OwnerState(String name, int type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
