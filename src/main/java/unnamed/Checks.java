package unnamed;

public final class Checks {
    private Checks() {
    }

    /** Throws IllegalArgumentException with the template's %s filled by arg unless ok. */
    public static void checkArgument(boolean ok, String template, Object arg) {
        if (!ok) {
            throw new IllegalArgumentException(template.replace("%s", String.valueOf(arg)));
        }
    }
}
