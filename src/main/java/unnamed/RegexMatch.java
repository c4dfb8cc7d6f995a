package unnamed;

import java.util.regex.Matcher;

/** One regex match: the matcher and the text it matched in; groups is filled on first use. */
public final class RegexMatch {
    public final Matcher matcher;
    public final CharSequence input;
    public MatchGroups groups;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
