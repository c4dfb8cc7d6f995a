package unnamed;

/** Encoded audio (a file's bytes) to decode and play. */
public final class PlayRequest extends SpeechRequest {
    public final byte[] bytes;

    public PlayRequest(Object id, int generation, byte[] bytes) {
        super(id, generation);
        this.bytes = bytes;
    }
}
