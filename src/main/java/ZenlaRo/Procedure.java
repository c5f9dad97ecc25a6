package ZenlaRo;

/**
 * One stored procedure as DatabaseMetaData.getProcedures reports it.
 */
public class Procedure {
    public String catalog;
    public String schema;
    public String name;
    public String remarks;
    /** The argument signature as SHOW PROCEDURES gives it, e.g. "P(NUMBER) RETURN VARCHAR". */
    public String signature;
    public String specificName;

    public Procedure(String catalog, String schema, String name, String remarks, String signature,
            String specificName) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.remarks = remarks;
        this.signature = signature;
        this.specificName = specificName;
    }
}
