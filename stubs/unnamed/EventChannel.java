package unnamed;

/** Flutter engine stand-in: a named event channel on a {@link BinaryMessenger}. */
public final class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(EventStreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
