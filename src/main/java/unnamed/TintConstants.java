package unnamed;

public final class TintConstants {
    /** Read where a tint list is loaded from a colour resource; nothing depends on its value. */
    public static final int VALUE = 0;

    private TintConstants() {
    }
}
