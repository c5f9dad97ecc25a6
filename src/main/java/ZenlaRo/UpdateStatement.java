package ZenlaRo;

/** UPDATE table SET column = value, ... WHERE condition. */
public class UpdateStatement extends SqlStatement {
    private ColumnList columns = new ColumnList();
    private Condition where;

    public UpdateStatement(SqlDialect dialect) {
        super(dialect);
    }

    /** The SET items: ColumnExpression with their values. */
    public ColumnList getColumns() {
        return columns;
    }

    public void setColumns(ColumnList columns) {
        this.columns = columns;
    }

    public Condition getWhere() {
        return where;
    }

    public void setWhere(Condition where) {
        this.where = where;
    }
}
