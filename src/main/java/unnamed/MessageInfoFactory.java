package unnamed;

/** Finds the message info of message classes. */
public interface MessageInfoFactory {
    boolean isSupported(Class clazz);

    MessageInfo messageInfoFor(Class clazz);
}
