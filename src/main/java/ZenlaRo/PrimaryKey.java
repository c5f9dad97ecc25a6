/*
 * Carries one key column in public, mutable fields that the constructor fills as given, with no
 * checks.
 */
package ZenlaRo;

/**
 * One primary key column as DatabaseMetaData.getPrimaryKeys reports it.
 */
public class PrimaryKey {
    /**
     * A short here, while PrimaryKeyInfo keeps the same sequence as text.
     */
    public short keySequence;
    public String keyName;
    public String catalog;
    public String schema;
    public String table;
    public String column;
    public String remarks;

    public PrimaryKey(short keySequence, String keyName, String catalog, String schema, String table, String column,
            String remarks) {
        this.keySequence = keySequence;
        this.keyName = keyName;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.remarks = remarks;
    }
}
