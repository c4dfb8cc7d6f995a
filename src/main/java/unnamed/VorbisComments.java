package unnamed;

/** The comments of a Vorbis comment header. */
public final class VorbisComments {
    // Selects the behaviour of the merged class; the comment header is 25.
    public final int type;
    public final String[] comments;

    public VorbisComments(int type, String[] comments) {
        this.type = type;
        this.comments = comments;
    }
}
