/*
 * The innermost ConnectionDelegate, keeping all of its state in the shared ConnectionProperties.
 * initializeSession writes the tokens and session values there as "_persist_" properties.
 * testConnection, onClose and the statement methods read them back, and reset, close and onClose
 * clear the tokens. Metadata methods build a SHOW command with scope(), run it through rows(), and
 * filter each LoginParameters row with matches(). executeQuery either serves an OAuth helper
 * procedure locally or sends the SQL and its bind values through SqlQuery.
 */
package ZenlaRo;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The inner link of a connection's delegate chain, under ArrowEnabledConnection: the Snowflake session
 * itself. initializeSession logs in and keeps the tokens in the connection properties. The
 * operations the chain's head hands down when EnableArrow is false, and the OAuth helper
 * procedures, are served here too.
 */
public class SnowflakeSession implements ConnectionDelegate {
    /**
     * Holds no other fields, so every value learned at login lives in props and survives only as
     * long as props keeps it.
     */
    private final ConnectionProperties props;

    public SnowflakeSession(ConnectionProperties props) {
        this.props = props;
    }

    /**
     * Null ends the delegate chain: no link follows this one.
     */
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
        // The request only supplies the parameter set here; populateLoginParameters fills it
        // before execute sends it, and LoginResponseHandler's answers land in collector.
        LoginRequest request = new LoginRequestFactory(props, this).createRequest(null, null);
        LoginParameters params = request.getParameters();
        QueryExecutor.populateLoginParameters(props, params);
        ResponseCollector collector = new ResponseCollector();
        request.execute(new LoginResponseHandler(), params, collector);
        // No answer at all is turned into an error instead of failing on get(0) below.
        if (collector.getResponses().isEmpty()) {
            throw new SnowflakeException("CoreException", "The service gave no answer to the login request.");
        }
        // Only the first answer is read.
        LoginParameters response = (LoginParameters) collector.getResponses().get(0);
        // A missing or unreadable success value defaults to false, so any answer without a true
        // success counts as a refusal.
        if (!StringHelper.toBoolean(response.get("success"), false)) {
            String code = response.get("code");
            // An empty code becomes CoreException for the exception's code, while the message
            // keeps the raw text. For example, code 123 with message "Bad password" gives "[123]
            // Bad password".
            throw new SnowflakeException(StringHelper.defaultIfEmpty(code, "CoreException"),
                    StringHelper.format("[{0}] {1}", new String[] { code, response.get("message") }));
        }
        props.setProperty("_persist_sessiontoken", response.get("data.token"));
        // When the validity is missing or unparseable it falls back to 3600 seconds, and it is
        // stored as credentialsexpiresin, not under a "_persist_" name.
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
        // Names and values are read as parallel lists by index, so parameter i's value is the i-th
        // value. A parameter named TIMEZONE becomes _persist_timezone, and an entry with an empty
        // name is skipped.
        int n = response.count("data.parameters.name");
        for (int i = 0; i < n; i++) {
            String name = response.getAt("data.parameters.name", i);
            if (!StringHelper.isNullOrEmpty(name)) {
                props.setProperty("_persist_" + name.toLowerCase(), response.getAt("data.parameters.value", i));
            }
        }
        // The names QueryExecutor, ArrowStatement and BulkLoader read these parameters under
        alias("_persist_client_timestamp_mapping", "client_timestamp_type_mapping");
        // Both output formats feed the same name, and alias never overwrites a set value. So when
        // both parameters exist, the TZ format wins because it is applied first.
        alias("_persist_timestamptzformat", "timestamp_tz_output_format");
        alias("_persist_timestamptzformat", "timestamp_output_format");
        alias("_persist_client_binding_threshold", "client_stage_array_binding_threshold");
    }

    /** Sets name to the session parameter's value when name has none yet and the parameter has one. */
    private void alias(String name, String parameter) {
        // Empty counts as unset on both sides: an empty parameter never fills the name, and an
        // empty name can still be filled.
        String value = props.getProperty("_persist_" + parameter);
        if (StringHelper.isNullOrEmpty(props.getProperty(name)) && !StringHelper.isNullOrEmpty(value)) {
            props.setProperty(name, value);
        }
    }

    /** Throws when the session has no token, that is when it is not logged in. */
    @Override
    public void testConnection() throws Exception {
        // Only the local token is checked; no request reaches the service.
        if (StringHelper.isNullOrEmpty(props.getProperty("_persist_sessiontoken"))) {
            throw new SnowflakeException("CoreException", "The session is not logged in.");
        }
    }

    /** Forgets the session: the next initializeSession logs in anew. */
    @Override
    public void reset() throws Exception {
        // Clears the tokens locally without telling the service, unlike onClose.
        forgetSession();
    }

    /**
     * Ends the service's session (POST /session?delete=true with the session token), then forgets
     * it. The service refusing because the session is already gone is not an error.
     */
    @Override
    public void onClose() throws Exception {
        String token = props.getProperty("_persist_sessiontoken");
        // The service is contacted only when there is both a token and a url; otherwise the
        // session is just forgotten locally.
        if (!StringHelper.isNullOrEmpty(token) && !StringHelper.isNullOrEmpty(props.getProperty("url"))) {
            String url = QueryExecutor.buildRequestUrl(props, "/session") + "&delete=true";
            // The reply isn't examined here. If this call throws, onClose leaves before
            // forgetSession runs, and the tokens stay in props.
            QueryExecutor.sendPostRequestWithToken(url, "{}", "application/json", token, props);
        }
        forgetSession();
    }

    @Override
    public void close() throws Exception {
        // Forgets locally without ending the service's session.
        forgetSession();
    }

    private void forgetSession() {
        // Only the tokens and the login time are cleared; the session's database, schema,
        // parameters and aliased names stay in props.
        props.setProperty("_persist_sessiontoken", null);
        props.setProperty("_persist_mastertoken", null);
        props.setProperty("_persist_credentials_timestamp", null);
    }

    /** The session's AUTOCOMMIT parameter; true when it cannot be read. */
    @Override
    public boolean getAutoCommit() throws Exception {
        // Read from the service on each call rather than cached; a missing or unreadable value
        // gives true.
        return StringHelper.toBoolean(QueryExecutor.getSessionParameter("autocommit", props), true);
    }

    /** Sets AUTOCOMMIT; with EnableArrow on, the chain's head has already set it. */
    @Override
    public void setAutoCommit(boolean value) throws Exception {
        // enablearrow defaults to true, so the ALTER SESSION is sent only when the property is
        // explicitly false.
        if (!props.getBooleanProperty("enablearrow", true)) {
            QueryExecutor.executeQuerySimple(QueryExecutor.buildAlterSessionSql("autocommit", value ? "True" : "False"), props);
        }
    }

    /** Commits; with EnableArrow on, the chain's head has already sent the commit. */
    @Override
    public void commit() throws Exception {
        if (!props.getBooleanProperty("enablearrow", true)) {
            QueryExecutor.executeQuerySimple("commit", props);
        }
    }

    /** Rolls back; with EnableArrow on, the chain's head has already sent the rollback. */
    @Override
    public void rollback() throws Exception {
        if (!props.getBooleanProperty("enablearrow", true)) {
            QueryExecutor.executeQuerySimple("rollback", props);
        }
    }

    @Override
    public void setHoldability(int value) throws Exception {
        // Results stay readable after a commit whatever the holdability: nothing to change.
    }

    // Metadata, when EnableArrow is false: SHOW commands run through SqlQuery

    @Override
    public Catalog[] getCatalogs() throws Exception {
        List<Catalog> list = new ArrayList<>();
        // Each row of the SHOW result is one LoginParameters keyed by column name; only name is
        // used.
        for (LoginParameters r : rows("SHOW DATABASES IN ACCOUNT")) {
            list.add(new Catalog(r.get("name"), null));
        }
        return list.toArray(new Catalog[0]);
    }

    @Override
    public Schema[] getSchemas(String catalog) throws Exception {
        List<Schema> list = new ArrayList<>();
        // Without a schema or table, scope gives IN DATABASE, or IN ACCOUNT when neither the
        // catalog nor the database property is set.
        for (LoginParameters r : rows("SHOW SCHEMAS " + scope(catalog(catalog), null, null, false))) {
            list.add(new Schema(r.get("database_name"), r.get("name"), null));
        }
        return list.toArray(new Schema[0]);
    }

    @Override
    public Table[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
        List<Table> list = new ArrayList<>();
        // Only the catalog and schema narrow the SHOW. The table pattern and the types are
        // filtered here, with a null types array accepting every table type that kind maps to.
        for (LoginParameters r : rows("SHOW OBJECTS " + scope(catalog(catalog), schema(schemaPattern), null, false))) {
            String type = SnowflakeTypeMapper.toTableType(r.get("kind"));
            if (matches(tableNamePattern, r.get("name")) && (types == null || StringHelper.indexOf(types, type) >= 0)) {
                list.add(new Table(r.get("database_name"), r.get("schema_name"), r.get("name"), type, null, r.get("comment"), false, null));
            }
        }
        return list.toArray(new Table[0]);
    }

    @Override
    public ColumnMetadata[] getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws Exception {
        // Resolved once so the primary key lookup and SHOW COLUMNS see the same catalog and
        // schema.
        catalog = catalog(catalog);
        schemaPattern = schema(schemaPattern);
        // Keys are held as "schema.table.column" strings so each column's key flag is a single set
        // lookup.
        Set<String> keys = new HashSet<>();
        for (PrimaryKey k : getPrimaryKeys(catalog, schemaPattern, tableNamePattern)) {
            keys.add(k.schema + "." + k.table + "." + k.column);
        }
        // This name is the lower-cased session parameter stored at login.
        boolean decimalAsInt = props.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false);
        List<ColumnMetadata> list = new ArrayList<>();
        // A table pattern without "%" narrows the SHOW to IN TABLE; otherwise the whole schema is
        // listed and rows are filtered by table name below.
        for (LoginParameters r : rows("SHOW COLUMNS " + scope(catalog, schemaPattern, tableNamePattern, true))) {
            String name = r.get("column_name");
            // Every column of the table: the caller matches the column pattern and numbers the columns.
            if (!matches(tableNamePattern, r.get("table_name"))) {
                continue;
            }
            DataTypeInfo dataType = DataTypeInfo.parse(r.get("data_type"));
            int jdbcType = QueryExecutor.mapSnowflakeTypeToJdbc(dataType.type, dataType.precision, dataType.scale, decimalAsInt,
                    props.getBooleanProperty("DowncastNumbers", true));
            // Length goes to SizeInfoFactory only for VARCHAR and binary types, and precision and
            // scale only for DECIMAL and BIGINT; every other type gets -1 and its fixed or largest
            // size. For example, a VARCHAR parsed with length 100 reports size 100 and octet
            // length 400.
            boolean sized = jdbcType == Types.VARCHAR || jdbcType == Types.BINARY || jdbcType == Types.VARBINARY;
            boolean numeric = jdbcType == Types.DECIMAL || jdbcType == Types.BIGINT;
            TypeSizeInfo size = props.getSizeInfoFactory().createSizeInfo(jdbcType, sized ? dataType.length : -1,
                    numeric ? dataType.precision : -1, numeric ? dataType.scale : -1);
            // A column counts as auto when the autoincrement field is non-empty or its default
            // starts with "nextval".
            boolean auto = !StringHelper.isNullOrEmpty(r.get("autoincrement"))
                    || StringHelper.startsWith(r.get("default"), "nextval", true);
            // The extras are name/value pairs in sequence: the Snowflake type as parsed, then the
            // type it binds as.
            List<String> extra = new ArrayList<>(Arrays.asList("sf_internaltype", dataType.type, "sf_bindingtype",
                    QueryExecutor.mapJdbcTypeToSnowflake(jdbcType, dataType.type)));
            // Columns are indexed from 0 in the order SHOW returns them. A missing "null?" value
            // reads as nullable.
            list.add(new ColumnMetadata(list.size(), r.get("database_name"), r.get("schema_name"), r.get("table_name"), name,
                    jdbcType, 0, size.columnSize, size.decimalDigits, size.charOctetLength, auto, auto, false,
                    StringHelper.toBoolean(r.get("null?"), true), auto,
                    keys.contains(r.get("schema_name") + "." + r.get("table_name") + "." + name), auto, r.get("comment"), "", extra));
        }
        return list.toArray(new ColumnMetadata[0]);
    }

    @Override
    public PrimaryKey[] getPrimaryKeys(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
        List<PrimaryKey> list = new ArrayList<>();
        for (LoginParameters r : rows("SHOW PRIMARY KEYS " + scope(catalog(catalog), schema(schemaPattern), tableNamePattern, true))) {
            if (matches(tableNamePattern, r.get("table_name"))) {
                // A missing or unreadable key_sequence becomes 1.
                list.add(new PrimaryKey(StringHelper.parseShort(r.get("key_sequence"), (short) 1), r.get("constraint_name"),
                        r.get("database_name"), r.get("schema_name"), r.get("table_name"), r.get("column_name"), null));
            }
        }
        return list.toArray(new PrimaryKey[0]);
    }

    @Override
    public ForeignKey[] getForeignKeys(String catalog, String schemaPattern, String tableName, int direction) throws Exception {
        List<ForeignKey> list = new ArrayList<>();
        // Direction 1 lists IMPORTED keys and matches on fk_table_name; any other value lists
        // EXPORTED keys and matches on pk_table_name.
        String side = direction == 1 ? "fk_" : "pk_";
        for (LoginParameters r : rows("SHOW " + (direction == 1 ? "IMPORTED" : "EXPORTED") + " KEYS "
                + scope(catalog(catalog), schema(schemaPattern), tableName, true))) {
            if (matches(tableName, r.get(side + "table_name"))) {
                // Every key is reported as not deferrable.
                list.add(new ForeignKey(StringHelper.parseShort(r.get("key_sequence"), (short) 1), r.get("pk_database_name"),
                        r.get("pk_schema_name"), r.get("pk_table_name"), r.get("pk_column_name"), r.get("fk_database_name"),
                        r.get("fk_schema_name"), r.get("fk_table_name"), r.get("fk_column_name"), r.get("delete_rule"),
                        r.get("update_rule"), DatabaseMetaData.importedKeyNotDeferrable, r.get("fk_name")));
            }
        }
        return list.toArray(new ForeignKey[0]);
    }

    @Override
    public ClientInfoProperty[] getClientInfoProperties(String catalog, String schemaPattern, String tableNamePattern)
            throws Exception {
        return ClientInfoPopulator.populate(props, catalog, schemaPattern, tableNamePattern);
    }

    /** The service's procedures (with EnableArrow false), then (for no schema) the OAuth helper procedures. */
    @Override
    public Procedure[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        List<Procedure> list = new ArrayList<>();
        // The raw schemaPattern is passed, not schema(), so a null or "%" schema lists the whole
        // database rather than the default schema.
        for (LoginParameters r : rows("SHOW USER PROCEDURES " + scope(catalog(catalog), schemaPattern, null, false))) {
            if (matches(procedureNamePattern, r.get("name"))) {
                list.add(new Procedure(r.get("catalog_name"), r.get("schema_name"), r.get("name"), null, r.get("arguments"), null));
            }
        }
        for (String[] helper : OAUTH_PROCEDURES) {
            // Helpers are added only for a null schema and carry no catalog or schema, with their
            // description from the table's second entry.
            if (schemaPattern == null && matches(procedureNamePattern, helper[0])) {
                list.add(new Procedure(null, null, helper[0], helper[1], null, null));
            }
        }
        return list.toArray(new Procedure[0]);
    }

    /** The inputs and outputs of an OAuth helper procedure; other procedures have their arguments as IN columns. */
    @Override
    public ProcedureColumn[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern)
            throws Exception {
        List<ProcedureColumn> list = new ArrayList<>();
        // Entries from index 2 on are columns; a leading ">" marks an output. For
        // GetOAuthAccessToken, Verifier and CallbackURL become type 1 and the three token fields
        // type 2, numbered 0 to 4.
        for (String[] helper : OAUTH_PROCEDURES) {
            if (schemaPattern == null && matches(procedureNamePattern, helper[0])) {
                for (int i = 2; i < helper.length; i++) {
                    boolean in = !helper[i].startsWith(">");
                    String name = in ? helper[i] : helper[i].substring(1);
                    list.add(new ProcedureColumn(list.size(), helper[0] + "." + name, null, null, helper[0], name,
                            in ? 1 : 2, Types.VARCHAR,
                            2000, 0, 2000, true, !in, "VARCHAR", null, new ArrayList<>()));
                }
            }
        }
        // Any helper match returns at once. With a null schema and a null or "%" pattern every
        // helper matches, so only helper columns come back.
        if (!list.isEmpty()) {
            return list.toArray(new ProcedureColumn[0]);
        }
        for (Procedure p : getProcedures(catalog, schemaPattern, procedureNamePattern)) {
            // A procedure without a catalog, as the helpers are built, gets no DESC. Otherwise the
            // argument types are the text between the first "(" and the first ")" of its
            // signature, e.g. "P(NUMBER, VARCHAR) RETURN ..." gives "NUMBER, VARCHAR".
            String types = p.catalog == null ? null : p.signature.substring(p.signature.indexOf('(') + 1, p.signature.indexOf(')'));
            String signature = "";
            for (LoginParameters r : types == null ? new ArrayList<LoginParameters>() : rows("DESC PROCEDURE "
                    + new InformationSchemaQuery().formatName(new InformationSchemaParams(p.catalog, p.schema, p.name)) + "(" + types + ")")) {
                if ("signature".equalsIgnoreCase(r.get("property"))) {
                    signature = r.get("value");
                } else if ("returns".equalsIgnoreCase(r.get("property"))) {
                    // The "returns" row becomes a column of type 6 named after the procedure;
                    // arguments below get type 1.
                    list.add(procedureColumn(p, p.name, r.get("value"), 6));
                }
            }
            // Every parenthesis is removed, even inside types, before splitting on commas. Only
            // pieces of exactly two words, name then type, become columns: "(A NUMBER, B VARCHAR)"
            // yields A and B.
            for (String argument : signature.replaceAll("[()]", "").split(",")) {
                String[] words = argument.trim().split("\\s+");
                if (words.length == 2) {
                    list.add(procedureColumn(p, words[0], words[1], 1));
                }
            }
        }
        return list.toArray(new ProcedureColumn[0]);
    }

    /** One column of a procedure; type is its Snowflake type, "NUMBER(10,2)" for instance. */
    private ProcedureColumn procedureColumn(Procedure p, String name, String type, int columnType) throws Exception {
        // "NUMBER(10,2)" loses its ")" and splits on "(" and "," into NUMBER, 10 and 2, giving
        // precision 10 and scale 2. "VARCHAR" alone gives -1 for both.
        String[] parts = type.replace(")", "").split("[(,]");
        int precision = parts.length > 1 ? StringHelper.parseInt(parts[1].trim(), -1) : -1;
        int scale = parts.length > 2 ? StringHelper.parseInt(parts[2].trim(), -1) : -1;
        int jdbcType = QueryExecutor.mapSnowflakeTypeToJdbc(parts[0].trim(), precision, scale,
                props.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false), props.getBooleanProperty("DowncastNumbers", true));
        // VARCHAR is sized as MAX_LENGTH and other types by their largest size. Unlike getColumns,
        // precision and scale reach every type.
        TypeSizeInfo size = props.getSizeInfoFactory().createSizeInfo(jdbcType, jdbcType == Types.VARCHAR ? SizeInfoFactory.MAX_LENGTH : -1, precision, scale);
        // Every column built here has ordinal 0.
        return new ProcedureColumn(0, p.name + "." + name, p.catalog, p.schema, p.name, name, columnType, jdbcType,
                size.columnSize, size.decimalDigits, size.charOctetLength, true, true, parts[0].trim(), null,
                new ArrayList<>(Arrays.asList("sf_bindingtype", QueryExecutor.mapJdbcTypeToSnowflake(jdbcType, parts[0].trim()))));
    }

    /** The OAuth helper procedures: name, description, input names, then output names (">"). */
    static final String[][] OAUTH_PROCEDURES = {
        { "GetOAuthAuthorizationURL", "The URL where the user grants the OAuth application access.", "CallbackURL", "Scope",
            "State", ">URL" },
        { "GetOAuthAccessToken", "Exchanges the code of the authorization for an access token.", "Verifier", "CallbackURL",
            ">OAuthAccessToken", ">OAuthRefreshToken", ">ExpiresIn" },
        { "RefreshOAuthAccessToken", "A new access token for a refresh token.", "OAuthRefreshToken", ">OAuthAccessToken",
            ">OAuthRefreshToken", ">ExpiresIn" },
        { "GetSSOAuthorizationURL", "The single sign-on URL and proof key of an ExternalBrowser sign-in.", "CallbackURL",
            ">URL", ">ProofKey" },
    };

    // Statements, when EnableArrow is false (and the OAuth helper procedures)

    /** Runs the statement through SqlQuery: DML gives its count, other commands 0, rows come with -1. */
    @Override
    public ExecutionResult execute(SqlStatement stmt) throws Exception {
        // Runs with no bound values. The statement type is read only afterwards, to shape the
        // result.
        QueryResult result = executeQuery(stmt, null, 0);
        switch (stmt.getRequest().getSession().getStatementType()) {
            case INSERT:
            case UPDATE:
            case DELETE:
            case MERGE:
                // The result is closed before its update count is returned, since DML gives no
                // rows.
                result.close();
                return new ExecutionResult(null, result.getUpdateCount());
            case SELECT:
            case CALL:
            case EXEC:
            case SP:
                // Queries and procedure calls keep the open result; -1 is the update count for
                // "rows follow".
                return new ExecutionResult(result, -1);
            default:
                result.close();
                return new ExecutionResult(null, 0);
        }
    }

    /** Runs the statement's query through SqlQuery with the values bound in state; serves the OAuth helper procedures. */
    @Override
    public QueryResult executeQuery(SqlStatement stmt, SessionStatement state, int flags) throws Exception {
        // call is non-null whenever helper is, since helperProcedure finds a name only for a
        // present call; a CALL takes precedence over an EXEC.
        SessionContext session = stmt.getRequest().getSession();
        String helper = helperProcedure(session);
        if (helper != null) {
            SessionContext.ProcedureCall call = session.getCallInfo() != null ? session.getCallInfo() : session.getExecInfo();
            return oauthProcedure(helper, call.getArguments(), state == null ? null : state.getParameters());
        }
        LoginRequest request = new LoginRequestFactory(props, this).createRequest(null, null);
        LoginParameters params = request.newParameters();
        // The text the chain's head sends with Arrow on (a NativeQuery select written out as its query)
        String sql = (stmt instanceof ArrowStatement ? (ArrowStatement) stmt : new ArrowStatement(props, stmt.getRequest())).getServiceSql();
        params.set("sqltext", QueryExecutor.escapeJsonString(sql));
        params.set("query_timeout", StringHelper.intToString(stmt.getRequest().getTimeout()));
        BindValueList values = state == null ? null : state.getParameters();
        // Each bound value adds one parametertype and one parametervalue, so the i-th of each
        // pairs up. A null BindValue is typed as Types.NULL and, like a null value, sent as the
        // text "null".
        for (int i = 0; values != null && i < values.size(); i++) {
            BindValue v = values.get(i);
            int type = v == null ? Types.NULL : v.getType();
            // Timestamp binds follow the mapping alias set at login.
            params.add("parametertype", QueryExecutor.mapJdbcTypeToSnowflake(type, props.getProperty("_persist_client_timestamp_mapping")));
            params.add("parametervalue", v == null || v.getValue() == null ? "null"
                    : QueryExecutor.formatBindValueByJdbcType(type, v, props));
        }
        return new SqlQuery().run(request, params);
    }

    /** The OAuth helper procedure the statement calls (CALL, EXEC or bare name), as OAUTH_PROCEDURES names it; null for any other. */
    static String helperProcedure(SessionContext session) {
        // Names compare ignoring case but come back in the table's spelling, e.g.
        // "getoauthaccesstoken" gives GetOAuthAccessToken, which oauthProcedure's exact equals
        // checks rely on.
        SessionContext.ProcedureCall call = session.getCallInfo() != null ? session.getCallInfo() : session.getExecInfo();
        for (int i = 0; call != null && i < OAUTH_PROCEDURES.length; i++) {
            if (OAUTH_PROCEDURES[i][0].equalsIgnoreCase(call.getName())) {
                return OAUTH_PROCEDURES[i][0];
            }
        }
        return null;
    }

    /** Serves a helper procedure; its inputs are literal arguments or the values bound to "?" ones. */
    private QueryResult oauthProcedure(String name, ColumnList<Expression> arguments, BindValueList values) throws Exception {
        // At most three inputs are read; further arguments are ignored, and unfilled slots stay
        // null.
        String[] in = new String[3];
        for (int i = 0; arguments != null && i < arguments.size() && i < in.length; i++) {
            Expression e = arguments.get(i);
            // A "?" argument's name is its 1-based position: name "2" reads values index 1. An
            // unparseable or out-of-range position yields no value.
            int bound = e instanceof ParameterExpression ? StringHelper.parseInt(e.getName(), 0) - 1 : -1;
            BindValue v = values != null && bound >= 0 && bound < values.size() ? values.get(bound) : null;
            in[i] = e instanceof ArgumentExpression ? ((ArgumentExpression) e).getValue() : v == null || v.getValue() == null ? null : v.getValue().toString();
        }
        // The callback is the second input for GetOAuthAccessToken (Verifier, CallbackURL) and the
        // first for the others. When it is empty, the callbackurl property is used.
        String callback = StringHelper.defaultIfEmpty(name.equals("GetOAuthAccessToken") ? in[1] : in[0], props.getProperty("callbackurl"));
        Object[] row;
        if (name.equals("GetOAuthAuthorizationURL")) {
            // Scope and state default to the scope and state properties when not passed.
            row = new Object[] { OAuthUtil.getAuthorizationUrl(props, callback, StringHelper.defaultIfEmpty(in[1], props.getProperty("scope")),
                    StringHelper.defaultIfEmpty(in[2], props.getProperty("state"))) };
        } else if (name.equals("GetSSOAuthorizationURL")) {
            row = LoginRequest.ssoAuthorization(props, callback);
        } else {
            JsonNode token = name.equals("GetOAuthAccessToken")
                    ? OAuthUtil.getAccessToken(props, StringHelper.defaultIfEmpty(in[0], props.getProperty("oauthverifier")), callback)
                    : OAuthUtil.refreshAccessToken(props, StringHelper.defaultIfEmpty(in[0], props.getProperty("oauthrefreshtoken")));
            // The refresh token is taken from props, not from the token answer. A missing
            // expires_in reads as empty text through path.
            row = new Object[] { token.get("access_token").asText(), props.getProperty("oauthrefreshtoken"), token.path("expires_in").asText() };
        }
        // Reuses the helper's column list so the result's columns are its outputs in table order,
        // matching the row's values; GetOAuthAuthorizationURL yields one URL column.
        ProcedureColumn[] outputs = getProcedureColumns(null, null, name);
        List<ColumnMetadata> columns = new ArrayList<>();
        for (ProcedureColumn c : outputs) {
            if (c.columnType == 2) {
                columns.add(new ColumnMetadata(columns.size(), null, null, name, c.name, Types.VARCHAR, 0, 2000, 0, 2000,
                        false, true, false, true, false, false, false, null, c.name, null));
            }
        }
        // Always a single row.
        return new QueryResult(columns.toArray(new ColumnMetadata[0]), new ArrayList<>(Collections.singletonList(row)));
    }

    @Override
    public void closeStatement(SqlStatement statement) throws Exception {
        // Nothing is held open for a statement here.
    }

    /** Loads memoryTable's rows (MemoryDatabase) through StageUploader: sql (one "?" per column) runs per staged row. */
    public int uploadMemoryTable(String table, String memoryTable, String[] columnTypes, String sql) throws Exception {
        ResponseCollector output = new ResponseCollector();
        // The collector passed to the request receives the upload's answers, read below.
        LoginRequest request = new LoginRequestFactory(props, this).createRequest(null, output);
        LoginParameters params = request.getParameters();
        params.set("sqltext", QueryExecutor.escapeJsonString(sql));
        params.set("_uploadtablename", table);
        params.set("_uploadmemorytablename", memoryTable);
        // Rows are staged under a folder named after the memory table in the temp directory.
        params.set("uploadfolderpath", StringHelper.combinePath(StringHelper.getTempDirectory(), memoryTable));
        for (String type : columnTypes) {
            // Column types are added in column order, one per "?" in sql.
            params.add("_uploadcolumntype", type);
        }
        new StageUploader().run(request);
        // The count comes from the first answer's "number of rows inserted"; no answer or an
        // unparseable count gives 0.
        return output.getResponses().isEmpty() ? 0
                : StringHelper.parseInt(((LoginParameters) output.getResponses().get(0)).get("number of rows inserted"), 0);
    }

    /**
     * Runs sql through SqlQuery and returns each answer as one row, keyed by the result's column
     * names.
     */
    private List<LoginParameters> rows(String sql) throws Exception {
        LoginRequest request = new LoginRequestFactory(props, this).createRequest(null, null);
        LoginParameters params = request.newParameters();
        params.set("sqltext", QueryExecutor.escapeJsonString(sql));
        ResponseCollector collector = new ResponseCollector();
        request.execute(new SqlQuery(), params, collector);
        return collector.getResponses();
    }

    private String catalog(String catalog) {
        // A null or empty catalog falls back to the database property; if that is also unset,
        // scope() lists the whole account.
        return StringHelper.isNullOrEmpty(catalog) ? props.getProperty("database") : catalog;
    }

    private String schema(String schema) {
        // "%" is treated like no schema and replaced by the schema property.
        return StringHelper.isNullOrEmpty(schema) || schema.equals("%") ? props.getProperty("schema") : schema;
    }

    /** IN ACCOUNT / DATABASE / SCHEMA (/ TABLE when table and allowed), each part quoted. */
    private static String scope(String catalog, String schema, String table, boolean tableScope) {
        // A schema or table given without a catalog is ignored, and the whole account is listed.
        if (catalog == null) {
            return "IN ACCOUNT";
        }
        String q = QueryExecutor.escapeAndFormatString(catalog);
        if (schema == null || schema.equals("%")) {
            return "IN DATABASE " + q;
        }
        q += "." + QueryExecutor.escapeAndFormatString(schema);
        // IN TABLE is used only when allowed and the table name has no "%"; any wildcard widens
        // the scope to the schema. Each part is quoted separately and joined with dots.
        return tableScope && table != null && !table.contains("%") ? "IN TABLE " + q + "." + QueryExecutor.escapeAndFormatString(table)
                : "IN SCHEMA " + q;
    }

    private boolean matches(String pattern, String value) {
        // Only null or a bare "%" act as wildcards; any other pattern must equal the whole name,
        // e.g. "ORD%" matches only a name that is literally "ORD%". Case is ignored only when
        // ignorecase is true.
        return pattern == null || pattern.equals("%") || (props.getBooleanProperty("ignorecase", false)
                ? pattern.equalsIgnoreCase(value) : pattern.equals(value));
    }
}
