package ZenlaRo;

/** WHEN NOT MATCHED THEN INSERT (columns) VALUES (values) of a MERGE. */
public class InsertAction {
    private ColumnList columns;

    public InsertAction(ColumnList columns) {
        this.columns = columns;
    }

    /** The columns with their values (ColumnExpression items). */
    public ColumnList getColumns() {
        return columns;
    }
}
