/*
 * Supplies message metadata for generated message classes when its type is 0; any other type
 * supports nothing and refuses lookups. isSupported and messageInfoFor use the same assignability
 * test.
 */
package unnamed;

public final class GeneratedMessageInfoFactory implements MessageInfoFactory {
    /**
     * Shared instance built with type 0, the only type that handles messages.
     */
    public static final GeneratedMessageInfoFactory INSTANCE = new GeneratedMessageInfoFactory(0);
    // Selects the behaviour of this instance; only 0 handles messages.
    public final int type;

    /**
     * Only type 0 accepts anything, and then only classes assignable to GeneratedMessage.
     */
    @Override
    public final boolean isSupported(Class clazz) {
        switch (this.type) {
            case 0:
                return GeneratedMessage.class.isAssignableFrom(clazz);
            default:
                return false;
        }
    }

    @Override
    public final MessageInfo messageInfoFor(Class clazz) {
        switch (this.type) {
            case 0:
                if (GeneratedMessage.class.isAssignableFrom(clazz)) {
                    try {
                        // Any failure fetching the default instance's info is wrapped in a
                        // RuntimeException naming the class.
                        return (MessageInfo)GeneratedMessage.getDefaultInstance(clazz.asSubclass(GeneratedMessage.class)).dynamicMethod(3);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException("Unable to get message info for " + clazz.getName(), ex);
                    }
                }
                // An unsupported class is reported and yields null rather than an exception.
                Logger.report("Unsupported message type: " + clazz.getName());
                return null;
            default:
                // Because isSupported returns false for these types, callers must check it before
                // asking for info.
                throw new IllegalStateException("This should never be called.");
        }
    }

    public GeneratedMessageInfoFactory(final int type) {
        this.type = type;
    }
}
