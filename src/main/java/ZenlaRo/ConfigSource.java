package ZenlaRo;

/**
 * Where a part of the driver reads its settings from.
 */
public interface ConfigSource {
    /** The setting's value, or null when it is not set. */
    String getProperty(String name);
}
