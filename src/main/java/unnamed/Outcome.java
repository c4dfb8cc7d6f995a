package unnamed;

/** A finished task's state as its owner keeps it: the owner says which part is a failure and which a value. */
public interface Outcome {
    Object getState();

    Throwable exceptionOf(Object state);

    Object valueOf(Object state);
}
