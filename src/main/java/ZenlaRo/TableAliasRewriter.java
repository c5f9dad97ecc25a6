package ZenlaRo;

/**
 * Rewrites a statement's conditions for a merge: target columns get the target alias, parameters
 * become the source (temp table) columns.
 */
public class TableAliasRewriter {
    private InformationSchemaParams target;
    private InformationSchemaParams source;

    public TableAliasRewriter(InformationSchemaParams target, InformationSchemaParams source) {
        this.target = target;
        this.source = source;
    }

    public void apply(SessionContext context) throws Exception {
        throw new UnsupportedOperationException("rewrites the statement's WHERE to the merge's target and source aliases");
    }
}
