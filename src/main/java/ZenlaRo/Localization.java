package ZenlaRo;

/**
 * The language of the driver's messages, process-wide.
 */
public final class Localization {
    private static volatile String language = "en";

    private Localization() {
    }

    public static void setLanguage(String lang) {
        language = lang;
    }
}
