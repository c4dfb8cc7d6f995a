/*
 * An IOException for media that cannot be parsed, made only through create, with a message and a
 * cause.
 */
package unnamed;

import java.io.IOException;

/** Media data that cannot be parsed. */
public final class MediaParseException extends IOException {
    private MediaParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public static MediaParseException create(String message, Throwable cause) {
        return new MediaParseException(message, cause);
    }
}
