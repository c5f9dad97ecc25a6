package ZenlaRo;

/**
 * One schema as metadata reports it.
 */
public class Schema {
    public String name;
    public String catalog;
    public String remarks;

    public Schema(String name, String catalog, String remarks) {
        this.name = name;
        this.catalog = catalog;
        this.remarks = remarks;
    }
}
