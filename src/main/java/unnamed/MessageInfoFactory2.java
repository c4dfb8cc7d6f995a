package unnamed;

public final class MessageInfoFactory2 implements do0 {
    public static final MessageInfoFactory2 INSTANCE = new MessageInfoFactory2(0);
    // Selects the behaviour of this instance; only 0 handles messages.
    public final int type;

    /**
     * Only type 0 accepts anything, and then only classes assignable to v20.
     */
    @Override
    public final boolean b(Class clazz) {
        switch (this.type) {
            case 0:
                return v20.class.isAssignableFrom(clazz);
            default:
                return false;
        }
    }

    @Override
    public final vz0 a(Class clazz) {
        switch (this.type) {
            case 0:
                if (v20.class.isAssignableFrom(clazz)) {
                    try {
                        // A failed lookup is rethrown with the class name attached.
                        return (vz0)v20.d(clazz.asSubclass(v20.class)).c(3);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException("Unable to get message info for " + clazz.getName(), ex);
                    }
                }
                // An unsupported class is reported and yields null instead of throwing.
                Logger.report("Unsupported message type: " + clazz.getName());
                return null;
            default:
                throw new IllegalStateException("This should never be called.");
        }
    }

    public MessageInfoFactory2(final int type) {
        this.type = type;
    }
}
