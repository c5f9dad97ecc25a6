package ZenlaRo;

/**
 * An attribute of an XmlElement.
 */
public class HeaderEntry {

    private final String namespace;
    private final String name;
    private final String qualifiedName;
    private final String value;

    /**
     * @param namespace the attribute's namespace URI, "" for none.
     * @param name its local name.
     * @param qualifiedName its name with prefix as written.
     * @param value its value.
     */
    public HeaderEntry(String namespace, String name, String qualifiedName, String value) {
        this.namespace = namespace;
        this.name = name;
        this.qualifiedName = qualifiedName;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** Whether the attribute is named so, with its prefix as written or by its local name. */
    public boolean matchesName(String id) {
        return qualifiedName.equals(id) || name.equals(id);
    }
}
