/*
 * One referencing/referenced column pair of a foreign key, held in public mutable fields that the
 * constructor fills and nothing here checks.
 */
package ZenlaRo;

/**
 * One foreign key column pair as DatabaseMetaData.getImportedKeys/getExportedKeys report it.
 */
public class ForeignKey {
    /**
     * Position of this column pair within a multi-column key, counted from 1 as JDBC's KEY_SEQ is.
     */
    public short keySequence;
    /**
     * The pk fields name the referenced side; the fk fields below name the referencing side.
     */
    public String pkCatalog;
    public String pkSchema;
    public String pkTable;
    public String pkColumn;
    public String fkCatalog;
    public String fkSchema;
    public String fkTable;
    public String fkColumn;
    /**
     * The rules are held as text, not as JDBC's short rule constants.
     */
    public String deleteRule;
    public String updateRule;
    /** One of DatabaseMetaData's importedKey... deferrability constants. */
    public int deferrability;
    public String keyName;

    /**
     * Takes every field in declaration order and stores each argument as given, nulls included.
     */
    public ForeignKey(short keySequence, String pkCatalog, String pkSchema, String pkTable, String pkColumn,
            String fkCatalog, String fkSchema, String fkTable, String fkColumn, String deleteRule, String updateRule,
            int deferrability, String keyName) {
        this.keySequence = keySequence;
        this.pkCatalog = pkCatalog;
        this.pkSchema = pkSchema;
        this.pkTable = pkTable;
        this.pkColumn = pkColumn;
        this.fkCatalog = fkCatalog;
        this.fkSchema = fkSchema;
        this.fkTable = fkTable;
        this.fkColumn = fkColumn;
        this.deleteRule = deleteRule;
        this.updateRule = updateRule;
        this.deferrability = deferrability;
        this.keyName = keyName;
    }
}
