package unnamed;

/** A notification style; the project uses only kind 0, big text. */
public final class zr0 {
    public CharSequence e;

    public zr0(int kind) {
    }
}
