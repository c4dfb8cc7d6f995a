package unnamed;

public final class Longs {
    private Longs() {
    }

    /** The number, or null when the text is none. */
    public static Long parse(String text) {
        return kotlin.text.StringsKt.toLongOrNull(text);
    }
}
