package unnamed;

/** Import progress: item {@code position} (1-based) of {@code total} is being copied. */
public interface ProgressCallback {
    void report(int position, int total);
}
