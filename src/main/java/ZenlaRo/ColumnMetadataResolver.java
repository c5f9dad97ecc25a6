package ZenlaRo;

/** Finds the target table's metadata of a column of a merged statement. */
public class ColumnMetadataResolver {
    private MergeContext context;

    public ColumnMetadataResolver(MergeContext context) {
        this.context = context;
    }

    public ColumnMetadata resolve(Expression column) throws Exception {
        throw new UnsupportedOperationException("looks up the target table's metadata of the column");
    }
}
