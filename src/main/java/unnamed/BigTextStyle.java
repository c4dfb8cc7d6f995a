package unnamed;

/** A notification style; the project uses only kind 0, big text. */
public final class BigTextStyle {
    public CharSequence bigText;

    public BigTextStyle(int kind) {
    }
}
