package unnamed;

/** One request for the voice worker: the id its events carry and the generation it was queued in. */
public abstract class SpeechRequest {
    public final Object id;
    public final int generation;

    protected SpeechRequest(Object id, int generation) {
        this.id = id;
        this.generation = generation;
    }
}
