package unnamed;

/**
 * Type 3: the music session's listener. Sends each change, its kind with the session's state, to
 * the music event sink on the main thread.
 */
public final class ChannelCallback {
    public final MusicMethodHandler handler;

    public ChannelCallback(int type, MusicMethodHandler handler) {
        this.handler = handler;
    }

    public void onChange(String kind) {
        handler.mainHandler.post(() -> {
            EventSink sink = handler.eventSink;
            if (sink != null) {
                sink.invoke(MapUtils.of(new JsonPair("type", kind), new JsonPair("state", MusicSession.state())));
            }
        });
    }
}
