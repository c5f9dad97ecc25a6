/*
 * Holds a client info property's name, maximum length, default value and description;
 * ClientInfoPopulator.populate builds three of them, each with a 255 limit.
 */
package ZenlaRo;

/**
 * One client info property as DatabaseMetaData.getClientInfoProperties reports it.
 */
public class ClientInfoProperty {
    public String name;
    public int maxLength;
    public String defaultValue;
    public String description;

    public ClientInfoProperty(String name, int maxLength, String defaultValue, String description) {
        this.name = name;
        this.maxLength = maxLength;
        this.defaultValue = defaultValue;
        this.description = description;
    }
}
