package ZenlaRo;

/** Analyzes a batched statement for a merge through a temp table, filling the column collectors. */
public class MergeContext {
    private ConnectionProperties properties;
    private SqlStatement statement;
    private UpdateColumnCollector updateCollector;
    private InsertColumnCollector insertCollector;

    public MergeContext(ConnectionProperties properties, SqlStatement statement) {
        this.properties = properties;
        this.statement = statement;
    }

    public void setUpdateCollector(UpdateColumnCollector collector) {
        this.updateCollector = collector;
    }

    public void setInsertCollector(InsertColumnCollector collector) {
        this.insertCollector = collector;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public void analyze() throws Exception {
        throw new UnsupportedOperationException("fills the collectors with the temp table columns, parameter assignments and merge keys of the statement");
    }
}
