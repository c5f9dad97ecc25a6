package ZenlaRo;

/** The model of a parsed SELECT: its select list and its (first) FROM source. */
public class SelectQuery {
    private ColumnList columns;
    private InformationSchemaParams params;

    public SelectQuery(ColumnList columns, InformationSchemaParams params) {
        this.columns = columns;
        this.params = params;
    }

    /** The select list: ColumnWildcard, ColumnExpression, TimestampFunction or ArgumentExpression items. */
    public ColumnList getColumns() {
        return columns;
    }

    /** The FROM source; a nameless one when the SELECT has no FROM. */
    public InformationSchemaParams getParams() {
        return params;
    }
}
