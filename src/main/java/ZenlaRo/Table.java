/*
 * Holds one table or view's metadata in public, mutable fields. The constructor stores its eight
 * arguments unchanged, null included, in the order the fields are declared. Callers read the
 * fields and may reassign them directly.
 */
package ZenlaRo;

/**
 * One table or view as metadata reports it.
 */
public class Table {
    public String catalog;
    public String schema;
    public String name;
    public String type;
    public String alias;
    public String remarks;
    public boolean isReadOnly;
    public String selfReferencingColumn;

    public Table(String catalog, String schema, String name, String type, String alias, String remarks,
            boolean isReadOnly, String selfReferencingColumn) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.alias = alias;
        this.remarks = remarks;
        this.isReadOnly = isReadOnly;
        this.selfReferencingColumn = selfReferencingColumn;
    }
}
