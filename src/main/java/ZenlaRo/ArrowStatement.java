package ZenlaRo;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Runs a request as one Snowflake query through QueryExecutor (results in JSON or Arrow, as the
 * service answers).
 */
public class ArrowStatement extends StatementBase {
    /** The text of the query on its way to the service; null when none is running. */
    private volatile String runningSql;

    public ArrowStatement(ConnectionProperties properties, QueryRequest request) {
        super(properties, request);
    }

    /** Runs the statement with the values bound in state (null for none) and returns its rows. */
    public QueryResult executeQuery(SessionStatement state, int flags) throws Exception {
        return run(state);
    }

    /**
     * Runs a statement that was not asked for rows. INSERT, UPDATE, DELETE and MERGE give the count
     * of the service's answer; CREATE, DROP, ALTER, USE and other commands give 0; statements that
     * answer with rows (SELECT, SHOW, DESCRIBE, CALL, PUT, COPY, ...) keep their rows and give -1.
     */
    public ExecutionResult getExecutionResult() throws Exception {
        QueryResult result = run(null);
        switch (getRequest().getSession().getStatementType()) {
            case INSERT:
            case UPDATE:
            case DELETE:
            case MERGE:
                try {
                    return new ExecutionResult(null, result.getUpdateCount());
                } finally {
                    result.close();
                }
            case CREATE:
            case DROP:
            case ALTER:
            case USE:
            case OTHER:
                result.close();
                return new ExecutionResult(null, 0);
            default:
                return new ExecutionResult(result, -1);
        }
    }

    /**
     * Asks the service to abort the running query. Only a query known to the service by an id
     * (an asynchronous one, UseAsyncQuery) can be aborted; with none running nothing happens.
     */
    public void cancel() throws Exception {
        String sql = runningSql;
        if (sql == null) {
            return;
        }
        ConnectionProperties properties = getProperties();
        String queryId = properties.getProperty("_currentAsyncQueryId");
        if (!StringHelper.isNullOrEmpty(queryId) && sql.equals(properties.getProperty("_currentAsyncQueryText"))) {
            QueryExecutor.abortQuery(queryId, sql, properties);
        }
    }

    public void close() throws Exception {
        runningSql = null;
    }

    /** The text sent to the service. */
    protected String getServiceSql() throws Exception {
        boolean passthrough = getProperties().getBoolean("querypassthrough", false);
        return getRequest().getSession().getServiceSql(passthrough ? null : getDialect());
    }

    private QueryResult run(SessionStatement state) throws Exception {
        String sql = getServiceSql();
        ArrayList bindings = buildBindings(state);
        runningSql = sql;
        try {
            return QueryExecutor.executeQuery(sql, getProperties(), bindings, null, null);
        } finally {
            runningSql = null;
        }
    }

    /**
     * The bindings of the query request: "1", {type, value}, "2", {type, value}, ... for the bound
     * values in order; null when none are bound.
     */
    private ArrayList buildBindings(SessionStatement state) throws Exception {
        if (state == null || state.getParameters() == null || state.getParameters().size() == 0) {
            return null;
        }
        ConnectionProperties properties = getProperties();
        String timestampMapping = properties.getProperty("_persist_client_timestamp_mapping");
        ArrayList bindings = new ArrayList();
        BindValueList parameters = state.getParameters();
        for (int i = 0; i < parameters.size(); i++) {
            BindValue value = parameters.get(i);
            int jdbcType = value == null ? Types.NULL : value.getType();
            ArrayList binding = new ArrayList();
            binding.add("type");
            binding.add(QueryExecutor.mapJdbcTypeToSnowflake(jdbcType, timestampMapping));
            binding.add("value");
            if (value == null || value.getValue() == null) {
                binding.add(new NullValue());
            } else {
                binding.add(new JsonSerializable("\"" + QueryExecutor.formatBindValueByJdbcType(jdbcType, value, properties) + "\""));
            }
            bindings.add(String.valueOf(i + 1));
            bindings.add(binding);
        }
        return bindings;
    }
}
