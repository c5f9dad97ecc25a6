package ZenlaRo;

/** A SELECT that reads a NativeQuery('...') table source in a join or a subquery. */
public class NativeQueryTableSource extends SelectQuery {
    public NativeQueryTableSource(ColumnList columns, InformationSchemaParams params) {
        super(columns, params);
    }
}
