package ZenlaRo;

import java.util.Hashtable;

/**
 * Formatting settings of the SQL the driver writes, with their defaults.
 */
public class FormatSettings {
    /** The default value of each setting. */
    public static final Hashtable<SettingKey, String> defaults = new Hashtable<>();

    static {
        defaults.put(SettingKey.IdentifierFormat, "\"%s\"");
        // No cache options are preferred: a caching tool keeps its own defaults.
        defaults.put(SettingKey.PreferredCacheOptions, "");
    }

    /** The settings with every value at its default. */
    public static final FormatSettings DEFAULT = new FormatSettings(defaults);

    private final Hashtable<SettingKey, String> values;

    public FormatSettings(Hashtable<SettingKey, String> values) {
        this.values = new Hashtable<>(values);
    }

    public String getIdentifierFormat() {
        return values.get(SettingKey.IdentifierFormat);
    }
}
