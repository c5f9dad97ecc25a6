package ZenlaRo;

/**
 * The inner link of a connection's delegate chain (DESIGN.md section 4): the Snowflake session
 * itself. initializeSession logs in and keeps the tokens in the connection properties. The
 * operations the chain's head hands down when EnableArrow is false, and the OAuth helper
 * procedures, are served here too.
 */
public class SnowflakeSession implements ConnectionDelegate {
    private final ConnectionProperties props;

    public SnowflakeSession(ConnectionProperties props) {
        this.props = props;
    }

    @Override
    public ConnectionDelegate getDelegate() {
        return null;
    }

    /**
     * Logs in (LoginRequestFactory -> LoginRequest.execute with the parameters
     * QueryExecutor.populateLoginParameters fills) and stores what the answer carries the way
     * QueryExecutor's re-login does: the session and master tokens, their validities and the time
     * of the login; also the session's database, schema, warehouse and role, and each session
     * parameter as "_persist_" + its name in lower case. A refused login throws a
     * SnowflakeException whose code is the service's and whose message is "[code] message".
     */
    @Override
    public void initializeSession() throws Exception {
        LoginRequest request = new LoginRequestFactory(props, this).createRequest(null, null);
        LoginParameters params = request.getParameters();
        QueryExecutor.populateLoginParameters(props, params);
        ResponseCollector collector = new ResponseCollector();
        request.execute(new LoginResponseHandler(), params, collector);
        if (collector.getResponses().isEmpty()) {
            throw new SnowflakeException("CoreException", "The service gave no answer to the login request.");
        }
        LoginParameters response = (LoginParameters) collector.getResponses().get(0);
        if (!StringHelper.toBoolean(response.get("success"), false)) {
            String code = response.get("code");
            throw new SnowflakeException(StringHelper.defaultIfEmpty(code, "CoreException"),
                    StringHelper.format("[{0}] {1}", new String[] { code, response.get("message") }));
        }
        props.setProperty("_persist_sessiontoken", response.get("data.token"));
        int validity = StringHelper.parseInt(response.get("data.validityinseconds"), 3600);
        props.setProperty("_persist_mastertoken", response.get("data.mastertoken"));
        props.setProperty("credentialsexpiresin", StringHelper.intToString(validity));
        props.setProperty("_persist_mastervalidityinseconds", response.get("data.masterValidityInSeconds"));
        props.setProperty("_persist_credentials_timestamp", StringHelper.longToString(System.currentTimeMillis()));
        props.setProperty("_persist_sessionid", response.get("data.sessionid"));
        props.setProperty("_persist_sessiondatabase", response.get("data.sessioninfo.databasename"));
        props.setProperty("_persist_sessionschema", response.get("data.sessioninfo.schemaname"));
        props.setProperty("_persist_sessionwarehouse", response.get("data.sessioninfo.warehousename"));
        props.setProperty("_persist_sessionrole", response.get("data.sessioninfo.rolename"));
        int n = response.count("data.parameters.name");
        for (int i = 0; i < n; i++) {
            String name = response.getAt("data.parameters.name", i);
            if (!StringHelper.isNullOrEmpty(name)) {
                props.setProperty("_persist_" + name.toLowerCase(), response.getAt("data.parameters.value", i));
            }
        }
    }

    /** Throws when the session has no token, that is when it is not logged in. */
    @Override
    public void testConnection() throws Exception {
        if (StringHelper.isNullOrEmpty(props.getProperty("_persist_sessiontoken"))) {
            throw new SnowflakeException("CoreException", "The session is not logged in.");
        }
    }

    /** Forgets the session: the next initializeSession logs in anew. */
    @Override
    public void reset() throws Exception {
        forgetSession();
    }

    /**
     * Ends the service's session (POST /session?delete=true with the session token), then forgets
     * it. The service refusing because the session is already gone is not an error.
     */
    @Override
    public void onClose() throws Exception {
        String token = props.getProperty("_persist_sessiontoken");
        if (!StringHelper.isNullOrEmpty(token) && !StringHelper.isNullOrEmpty(props.getProperty("url"))) {
            String url = QueryExecutor.buildRequestUrl(props, "/session") + "&delete=true";
            QueryExecutor.sendPostRequestWithToken(url, "{}", "application/json", token, props);
        }
        forgetSession();
    }

    @Override
    public void close() throws Exception {
        forgetSession();
    }

    private void forgetSession() {
        props.setProperty("_persist_sessiontoken", null);
        props.setProperty("_persist_mastertoken", null);
        props.setProperty("_persist_credentials_timestamp", null);
    }

    /** The session's AUTOCOMMIT parameter; true when it cannot be read. */
    @Override
    public boolean getAutoCommit() throws Exception {
        return StringHelper.toBoolean(QueryExecutor.getSessionParameter("autocommit", props), true);
    }

    @Override
    public void setAutoCommit(boolean value) throws Exception {
        QueryExecutor.executeQuerySimple(QueryExecutor.buildAlterSessionSql("autocommit", value ? "True" : "False"), props);
    }

    /** Commits; with EnableArrow on, the chain's head has already sent the commit. */
    @Override
    public void commit() throws Exception {
        if (!props.getBooleanProperty("enablearrow", true)) {
            QueryExecutor.executeQuerySimple("commit", props);
        }
    }

    @Override
    public void rollback() throws Exception {
        QueryExecutor.executeQuerySimple("rollback", props);
    }

    @Override
    public void setHoldability(int value) throws Exception {
        // Results stay readable after a commit whatever the holdability: nothing to change.
    }

    // Metadata, when EnableArrow is false

    @Override
    public Catalog[] getCatalogs() throws Exception {
        throw new UnsupportedOperationException("list the catalogs when EnableArrow is false");
    }

    @Override
    public Schema[] getSchemas(String catalog) throws Exception {
        throw new UnsupportedOperationException("list the schemas when EnableArrow is false");
    }

    @Override
    public Table[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
        throw new UnsupportedOperationException("list the tables when EnableArrow is false");
    }

    @Override
    public ColumnMetadata[] getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws Exception {
        throw new UnsupportedOperationException("list the columns when EnableArrow is false");
    }

    @Override
    public PrimaryKey[] getPrimaryKeys(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
        throw new UnsupportedOperationException("list the primary keys when EnableArrow is false");
    }

    @Override
    public ForeignKey[] getForeignKeys(String catalog, String schemaPattern, String tableName, int direction) throws Exception {
        throw new UnsupportedOperationException("list the foreign keys when EnableArrow is false");
    }

    @Override
    public ClientInfoProperty[] getClientInfoProperties(String catalog, String schemaPattern, String tableNamePattern)
            throws Exception {
        return ClientInfoPopulator.populate(props, catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public Procedure[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        throw new UnsupportedOperationException("list the procedures (and the OAuth helper procedures) when EnableArrow is false");
    }

    @Override
    public ProcedureColumn[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern)
            throws Exception {
        throw new UnsupportedOperationException("list the procedure columns, and those of the OAuth helper procedures");
    }

    // Statements, when EnableArrow is false (and the OAuth helper procedures)

    @Override
    public SqlStatement createStatement(QueryRequest request) throws Exception {
        throw new UnsupportedOperationException("build a statement when EnableArrow is false");
    }

    @Override
    public ExecutionResult execute(SqlStatement stmt) throws Exception {
        throw new UnsupportedOperationException("run a statement when EnableArrow is false");
    }

    @Override
    public QueryResult executeQuery(SqlStatement stmt, SessionStatement state, int flags) throws Exception {
        throw new UnsupportedOperationException("run a query when EnableArrow is false, and the OAuth helper procedures");
    }

    @Override
    public void closeStatement(SqlStatement statement) throws Exception {
        throw new UnsupportedOperationException("close a statement when EnableArrow is false");
    }

    @Override
    public void executeStatement(SqlStatement stmt, SessionContext session) throws Exception {
        throw new UnsupportedOperationException("run a statement when EnableArrow is false");
    }

    @Override
    public void executeStatementWithBindings(SqlStatement stmt, SessionContext session, SessionStatement state)
            throws Exception {
        throw new UnsupportedOperationException("run a statement with bindings when EnableArrow is false");
    }

    @Override
    public int[] executeBatch() throws Exception {
        throw new UnsupportedOperationException("run a batch when EnableArrow is false");
    }

    @Override
    public int getUpdateCount(int index) {
        throw new UnsupportedOperationException("the update count of a batch entry when EnableArrow is false");
    }

    @Override
    public Exception getError(int index) {
        throw new UnsupportedOperationException("the error of a batch entry when EnableArrow is false");
    }

    @Override
    public int getSize() {
        throw new UnsupportedOperationException("the size of a batch when EnableArrow is false");
    }

    @Override
    public StatementBase createBaseStatement(QueryRequest request) throws Exception {
        throw new UnsupportedOperationException("build a statement when EnableArrow is false");
    }

    @Override
    public StatementBase createPreparedStatement(QueryRequest request) throws Exception {
        throw new UnsupportedOperationException("build a prepared statement when EnableArrow is false");
    }

    @Override
    public void configure(ConfigSource source) {
        throw new UnsupportedOperationException("configure the statements made when EnableArrow is false");
    }

    @Override
    public boolean handleRetry(Exception e) {
        throw new UnsupportedOperationException("decide whether failed work runs again when EnableArrow is false");
    }

    @Override
    public void onError(Exception e) {
        throw new UnsupportedOperationException("react to an error when EnableArrow is false");
    }
}
