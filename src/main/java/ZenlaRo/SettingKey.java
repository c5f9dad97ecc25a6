package ZenlaRo;

/**
 * Names of the formatting and product settings that FormatSettings holds.
 */
public enum SettingKey {
    /** The String.format pattern that quotes an identifier. */
    IdentifierFormat,
    /** The cache options a caching tool should prefer for this driver. */
    PreferredCacheOptions
}
