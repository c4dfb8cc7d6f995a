package unnamed;

import android.net.Uri;

/** A picked document: its display name, size (-1 unknown) and mime type ("" unknown). */
public final class UriInfo {
    public final Uri uri;
    public final String name;
    public final long size;
    public final String mime;

    public UriInfo(Uri uri, String name, long size, String mime) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.mime = mime;
    }
}
