package ZenlaRo;

/** A SELECT to generate: columns FROM source WHERE condition. */
public class SelectBuilder {
    private InformationSchemaParams source;
    private ColumnList columns = new ColumnList();
    private Condition where;

    /** The dialect is the caller's; the generator that writes the SELECT quotes for it. */
    public SelectBuilder(SqlDialect dialect) {
    }

    public InformationSchemaParams getSource() {
        return source;
    }

    public void setSource(InformationSchemaParams source) {
        this.source = source;
    }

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
