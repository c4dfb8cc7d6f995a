package unnamed;

/** Flutter engine stand-in: sends events to the Dart listener of an event channel. */
public interface EventSink {
    void invoke(Object event);
}
