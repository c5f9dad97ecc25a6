package ZenlaRo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a request as one Snowflake query through QueryExecutor (results in JSON or Arrow, as the
 * service answers).
 */
public class ArrowStatement extends StatementBase {
    /** EXEC[UTE] name args (not EXECUTE IMMEDIATE or TASK), sent as CALL name(args). */
    private static final Pattern EXEC = Pattern.compile("(?is)\\s*EXEC(?:UTE)?\\s+(?!(?:IMMEDIATE|TASK)\\b)([^\\s(;]+)\\s*(.*?)[\\s;]*");
    /** The text of the query on its way to the service; null when none is running. */
    private volatile String runningSql;
    /** A new object per run, so that a late timeout or cancel does not touch a later run. */
    private volatile Object runToken;
    /** The async query id the connection kept before this run; a run's own id differs from it. */
    private volatile String previousQueryId;
    private volatile boolean timedOut;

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
     * Asks the service to abort the running query. The service knows a query by the id that the
     * connection keeps once the query is asynchronous (UseAsyncQuery, or a synchronous query still
     * running past the service's wait); until that id appears, or the query ends, this waits.
     */
    public void cancel() throws Exception {
        Object token = runToken;
        String sql = runningSql;
        ConnectionProperties properties = getProperties();
        while (token != null && token == runToken) {
            String queryId = properties.getProperty("_currentAsyncQueryId");
            if (!StringHelper.isNullOrEmpty(queryId) && !queryId.equals(previousQueryId)
                    && sql.equals(properties.getProperty("_currentAsyncQueryText"))) {
                QueryExecutor.abortQuery(queryId, sql, properties);
                return;
            }
            Thread.sleep(50);
        }
    }

    /** True when the last run was cancelled because it passed the request's timeout. */
    public boolean isTimedOut() {
        return timedOut;
    }

    public void close() throws Exception {
        runToken = null;
        runningSql = null;
    }

    /** The text sent to the service. */
    protected String getServiceSql() throws Exception {
        String text = getRequest().getSession().getSql();
        Matcher exec = EXEC.matcher(text);
        if (getRequest().getSession().getStatementType() == StatementType.EXEC && exec.matches()) {
            String args = exec.group(2);
            return "CALL " + exec.group(1) + (args.startsWith("(") ? args : "(" + args + ")");
        }
        boolean passthrough = getProperties().getBooleanProperty("querypassthrough", false);
        return getRequest().getSession().getServiceSql(passthrough ? null : getDialect());
    }

    private QueryResult run(SessionStatement state) throws Exception {
        String sql = getServiceSql();
        StatementType type = getRequest().getSession().getStatementType();
        if (type == StatementType.PUT || type == StatementType.GET) {
            // The files move between this machine and the stage's storage.
            return ResultRequest.execute(sql, getProperties());
        }
        ArrayList bindings = buildBindings(state);
        previousQueryId = getProperties().getProperty("_currentAsyncQueryId");
        timedOut = false;
        Object token = new Object();
        runningSql = sql;
        runToken = token;
        int timeout = getRequest().getTimeout();
        if (timeout > 0) {
            CompletableFuture.runAsync(new Runnable() {
                public void run() {
                    if (token == runToken) {
                        timedOut = true;
                        try {
                            cancel();
                        } catch (Exception e) {
                            // the query ends on its own
                        }
                    }
                }
            }, CompletableFuture.delayedExecutor(timeout, TimeUnit.SECONDS));
        }
        try {
            return QueryExecutor.executeQuery(sql, getProperties(), bindings, null, null);
        } finally {
            runToken = null;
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
