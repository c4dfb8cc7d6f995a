package unnamed;

/** Text for the speech engine, with its rate and pitch (1 is normal). */
public final class SpeakRequest extends SpeechRequest {
    public final String text;
    public final float speechRate;
    public final float pitch;

    public SpeakRequest(Object id, int generation, String text, float speechRate, float pitch) {
        super(id, generation);
        this.text = text;
        this.speechRate = speechRate;
        this.pitch = pitch;
    }
}
