package unnamed;

/** Holds the shared empty {@link ObjectList}. */
public final class ListHolder {
    public final ObjectList list;

    ListHolder(ObjectList list) {
        this.list = list;
    }
}
