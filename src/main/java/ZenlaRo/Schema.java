package ZenlaRo;

/**
 * One schema as metadata reports it.
 */
public class Schema {
    public String catalog;
    public String name;
    public String remarks;

    /** The catalog comes first, as in ArrowEnabledConnection.getSchemas (database_name, then name). */
    public Schema(String catalog, String name, String remarks) {
        this.catalog = catalog;
        this.name = name;
        this.remarks = remarks;
    }
}
