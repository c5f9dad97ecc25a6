/*
 * Fills the update and insert column collectors for a batched statement run as a merge through a
 * temp table. analyze picks its path by statement kind. For INSERT it reads the column list; for
 * UPDATE it reads the SET list and then WHERE; for DELETE it reads only WHERE. Each parameter
 * found there maps to a temp column named after its target column. The insert collector must be
 * set before analyzing an INSERT, and the update collector before an UPDATE or DELETE. The target
 * table's metadata is fetched lazily and cached in this object.
 */
package ZenlaRo;

/**
 * Analyzes a batched statement for a merge through a temp table, filling the column collectors:
 * each parameter gets a temp table column named after the target column it is assigned to or
 * compared with, typed as that column.
 */
public class MergeContext {
    private ConnectionProperties properties;
    private SqlStatement statement;
    private UpdateColumnCollector updateCollector;
    private InsertColumnCollector insertCollector;
    private ResultMetadata metadata;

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

    /** The target table's columns, read once. */
    ResultMetadata getMetadata() throws Exception {
        // The metadata is fetched on the first call and reused afterwards; a null result from
        // getColumns is fetched again on the next call.
        if (metadata == null) {
            InformationSchemaParams table = statement.getTable();
            // An unqualified table name falls back to the session database and schema. For
            // example, UPDATE T resolves against the session's current schema, while DB.S.T uses
            // DB and S.
            String database = StringHelper.isNullOrEmpty(table.getDatabase()) ? properties.getProperty("_persist_sessiondatabase") : table.getDatabase();
            String schema = StringHelper.isNullOrEmpty(table.getSchema()) ? properties.getProperty("_persist_sessionschema") : table.getSchema();
            metadata = properties.getColumns(database, schema, table.getTableName());
        }
        return metadata;
    }

    public void analyze() throws Exception {
        ColumnMetadataResolver resolver = new ColumnMetadataResolver(this);
        if (statement instanceof InsertStatement) {
            for (Object item : ((InsertStatement)statement).getColumns()) {
                ColumnExpression column = (ColumnExpression)item;
                // Only parameter-valued columns reach the collector; literal values stay in the
                // statement text.
                if (column.getValue() instanceof ParameterExpression) {
                    ColumnMetadata meta = resolver.resolve(column);
                    insertCollector.definitions.add(ColumnDefinition.of(column.getName(), meta));
                    // The assignment is keyed by parameter name. For a parsed "?" that is its
                    // position, so the second "?" maps "2" to its target column.
                    insertCollector.assignments.put(column.getValue().getName(), new ColumnExpression(null, column.getName(), column.getValue()));
                    // The resolver may find no metadata; such a column gets a definition but is
                    // never a key column.
                    if (meta != null && meta.isPrimaryKey()) {
                        insertCollector.keyColumns.add(new ColumnExpression(statement.getTable(), column.getName()));
                    }
                }
            }
        } else if (statement instanceof UpdateStatement) {
            for (Object item : ((UpdateStatement)statement).getColumns()) {
                ColumnExpression column = (ColumnExpression)item;
                if (column.getValue() instanceof ParameterExpression) {
                    assign(resolver, column, (ParameterExpression)column.getValue());
                }
            }
            // WHERE parameters are added after SET. A column that is both set and compared keeps
            // one definition, keyed by column name; the later put wins.
            collect(resolver, ((UpdateStatement)statement).getWhere());
        } else if (statement instanceof DeleteStatement) {
            collect(resolver, ((DeleteStatement)statement).getWhere());
        }
    }

    /** Parameters compared with a column in the condition go to a temp column of that column's name. */
    private void collect(ColumnMetadataResolver resolver, Condition condition) throws Exception {
        // AND/OR trees are walked on both sides; condition kinds other than comparisons are
        // skipped.
        if (condition instanceof LogicalCondition) {
            collect(resolver, ((LogicalCondition)condition).getLeft());
            collect(resolver, ((LogicalCondition)condition).getRight());
        } else if (condition instanceof ComparisonCondition) {
            Expression left = ((ComparisonCondition)condition).getLeft();
            Expression right = ((ComparisonCondition)condition).getRight();
            // Both "COL = ?" and "? = COL" are accepted. A comparison of two columns or of two
            // parameters adds nothing.
            if (left instanceof ColumnExpression && right instanceof ParameterExpression) {
                assign(resolver, (ColumnExpression)left, (ParameterExpression)right);
            } else if (right instanceof ColumnExpression && left instanceof ParameterExpression) {
                assign(resolver, (ColumnExpression)right, (ParameterExpression)left);
            }
        }
    }

    private void assign(ColumnMetadataResolver resolver, ColumnExpression column, ParameterExpression parameter) throws Exception {
        updateCollector.definitions.put(column.getName(), ColumnDefinition.of(column.getName(), resolver.resolve(column)));
        updateCollector.assignments.put(parameter.getName(), new ColumnExpression(null, column.getName(), parameter));
    }
}
