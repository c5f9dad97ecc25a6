package ZenlaRo;

/** CREATE [table type] TABLE table (column definitions). */
public class CreateTableStatement extends SqlStatement {
    private ColumnList columns = new ColumnList();
    private String tableType;

    public CreateTableStatement(SqlDialect dialect) {
        super(dialect);
    }

    /** The ColumnDefinition items. */
    public ColumnList getColumns() {
        return columns;
    }

    public void setColumns(ColumnList columns) {
        this.columns = columns;
    }

    /** The words between CREATE and TABLE, such as "LOCAL TEMPORARY"; null for none. */
    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }
}
