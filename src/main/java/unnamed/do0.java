package unnamed;

/** Finds the message info of message classes. */
public interface do0 {
    boolean b(Class clazz);

    vz0 a(Class clazz);
}
