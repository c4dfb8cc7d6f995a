package unnamed;

/** A font family resource entry (a type the typeface factory takes). */
public final class FontFamilyEntry {
}
