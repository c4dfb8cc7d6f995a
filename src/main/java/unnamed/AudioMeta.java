package unnamed;

import java.io.File;

/** What an imported audio file tells of itself; duration in milliseconds, cover written beside it. */
public final class AudioMeta {
    public String title = "";
    public String artist = "";
    public String album = "";
    public long duration;
    public File cover;
}
