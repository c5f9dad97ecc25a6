package ZenlaRo;

/**
 * One row of SHOW PRIMARY KEYS: a key column with its sequence and key name.
 */
public class PrimaryKeyInfo {
    public String catalog;
    public String schema;
    public String table;
    public String column;
    public String keySequence;
    public String keyName;
    public String rely;

    public PrimaryKeyInfo(String catalog, String schema, String table, String column, String keySequence,
            String keyName, String rely) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.keySequence = keySequence;
        this.keyName = keyName;
        this.rely = rely;
    }
}
