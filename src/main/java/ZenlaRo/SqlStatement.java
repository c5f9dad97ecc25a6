package ZenlaRo;

/**
 * One base for the statements of the model: the parsed or generated ones (INSERT, UPDATE, DELETE,
 * MERGE, CREATE TABLE, DROP TABLE), which name a table, and the executable ones (StatementBase),
 * which carry the request they run.
 */
public abstract class SqlStatement implements Cloneable {
    private SqlDialect dialect;
    private InformationSchemaParams table;

    protected SqlStatement(SqlDialect dialect) {
        this.dialect = dialect;
    }

    public SqlDialect getDialect() {
        return dialect;
    }

    /** The request an executable statement runs; null for a statement of the model. */
    public QueryRequest getRequest() {
        return null;
    }

    public InformationSchemaParams getTable() {
        return table;
    }

    public void setTable(InformationSchemaParams table) {
        this.table = table;
    }

    public String getTableName() {
        return table == null ? null : table.getTableName();
    }

    /** A shallow copy: parts are shared, so change a copy only by setting new parts. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
