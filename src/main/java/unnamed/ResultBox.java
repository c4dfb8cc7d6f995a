package unnamed;

/** Holds the value a collection produced. */
public final class ResultBox {
    public Object value;
}
