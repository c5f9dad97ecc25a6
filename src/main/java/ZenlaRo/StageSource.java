package ZenlaRo;

/** The target of a staged load: the statement's table and its column list (empty for all columns). */
public class StageSource {
    private InformationSchemaParams schemaParams;
    private ColumnList columns;

    public StageSource(InformationSchemaParams schemaParams, ColumnList columns) {
        this.schemaParams = schemaParams;
        this.columns = columns == null ? new ColumnList() : columns;
    }

    public InformationSchemaParams getSchemaParams() {
        return schemaParams;
    }

    public ColumnList getColumns() {
        return columns;
    }
}
