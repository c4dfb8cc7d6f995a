package unnamed;

/** A key and its value, as handed to {@link MapUtils#of}. */
public final class JsonPair {
    public final Object first;
    public final Object second;

    public JsonPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
