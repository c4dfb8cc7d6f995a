package unnamed;

/** One queued song as the import gave it; file and cover are paths under filesDir. */
public final class Track {
    public String id;
    public String title = "";
    public String artist = "";
    public String album = "";
    /** Seconds. */
    public double duration;
    public String file;
    public String cover = "";
}
