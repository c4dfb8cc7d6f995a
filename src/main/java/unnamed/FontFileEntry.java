package unnamed;

/** A font file resource entry (a type the typeface factory takes). */
public final class FontFileEntry {
}
