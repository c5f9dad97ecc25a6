package ZenlaRo;

/** WHEN MATCHED THEN UPDATE SET column = value, ... of a MERGE. */
public class UpdateAction {
    private ColumnList columns;

    public UpdateAction(ColumnList columns) {
        this.columns = columns;
    }

    /** The SET items: ColumnExpression with their values. */
    public ColumnList getColumns() {
        return columns;
    }
}
