package unnamed;

/** Flutter engine stand-in: serves an event channel while Dart listens. */
public interface EventStreamHandler {
    void onListen(EventSink events);

    void onCancel();
}
