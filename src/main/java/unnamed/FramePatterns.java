package unnamed;

import java.util.regex.Pattern;

/** An ID3v2.3/2.4 frame id: four upper-case letters or digits. */
public final class FramePatterns {
    public final Pattern pattern = Pattern.compile("[A-Z0-9]{4}");
}
