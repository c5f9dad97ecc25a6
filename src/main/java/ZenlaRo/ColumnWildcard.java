package ZenlaRo;

/** "*" or "table.*" in a select list. */
public class ColumnWildcard extends Expression {
    private String tableName;

    public ColumnWildcard(String tableName) {
        super("*");
        this.tableName = tableName;
    }

    /** The qualifying table name, null for a bare "*". */
    public String getTableName() {
        return tableName;
    }
}
