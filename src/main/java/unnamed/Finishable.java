package unnamed;

/** A piece of work run once. */
public interface Finishable {
    void run();
}
