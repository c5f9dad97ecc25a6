package ZenlaRo;

/**
 * INSERT INTO table (columns) VALUES (values): each column is a ColumnExpression carrying its value.
 * A parsed INSERT without a column list has no columns; its values are then kept in getValueList().
 */
public class InsertStatement extends SqlStatement {
    private ColumnList columns = new ColumnList();
    private ColumnList valueList = new ColumnList();

    public InsertStatement(SqlDialect dialect) {
        super(dialect);
    }

    /** The columns with their values. */
    public ColumnList getColumns() {
        return columns;
    }

    /** Sets the columns with their values (ColumnExpression items). */
    public void setValues(ColumnList columns) {
        this.columns = columns;
    }

    /** The values of an INSERT written without a column list. */
    public ColumnList getValueList() {
        return valueList;
    }

    public void setValueList(ColumnList values) {
        this.valueList = values;
    }
}
