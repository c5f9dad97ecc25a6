package ZenlaRo;

/** MERGE INTO table USING source ON condition, with its actions (UpdateAction, InsertAction, DeleteAction). */
public class MergeStatement extends SqlStatement {
    private InformationSchemaParams source;
    private Condition where;
    private ColumnList columns = new ColumnList();

    public MergeStatement(SqlDialect dialect) {
        super(dialect);
    }

    public InformationSchemaParams getSource() {
        return source;
    }

    public void setSource(InformationSchemaParams source) {
        this.source = source;
    }

    /** The ON condition. */
    public Condition getWhere() {
        return where;
    }

    public void setWhere(Condition where) {
        this.where = where;
    }

    /** The actions, in the order they are written. */
    public ColumnList getColumns() {
        return columns;
    }

    public void setColumns(ColumnList columns) {
        this.columns = columns;
    }
}
