/*
 * Record of a table found by a metadata lookup. The constructor sets catalog, schema, name and
 * type, nulls kept as given, and the class offers only getters to read them.
 */
package ZenlaRo;

/** A table found by a metadata lookup. */
public class TableDescriptor {
    private String catalog;
    private String schema;
    private String name;
    private String type;

    public TableDescriptor(String catalog, String schema, String name, String type) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
