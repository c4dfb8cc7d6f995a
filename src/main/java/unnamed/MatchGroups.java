package unnamed;

/** The groups of a {@link RegexMatch}. */
public final class MatchGroups {
    private final RegexMatch match;

    public MatchGroups(RegexMatch match) {
        this.match = match;
    }

    /** The text of group {@code index}, or null when it took no part in the match. */
    public String get(int index) {
        return match.matcher.group(index);
    }
}
