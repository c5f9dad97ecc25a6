package ZenlaRo;

/** Finds the target table's metadata of a column of a merged statement. */
public class ColumnMetadataResolver {
    private MergeContext context;

    public ColumnMetadataResolver(MergeContext context) {
        this.context = context;
    }

    /** The target table's column of that name (exact, else ignoring case); null when it has none. */
    public ColumnMetadata resolve(Expression column) throws Exception {
        ResultMetadata metadata = context.getMetadata();
        ColumnMetadata found = null;
        for (ColumnMetadata candidate : metadata.getColumns()) {
            if (candidate.getColumnName().equals(column.getName())) {
                return candidate;
            }
            if (found == null && candidate.getColumnName().equalsIgnoreCase(column.getName())) {
                found = candidate;
            }
        }
        return found;
    }
}
