// Stand-in for the Snowflake service, used by the tests and the README example: not the real service.
package standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One logged-in session: its tokens, its current database/schema/warehouse/role, its session
 * parameters and its own H2 connection (current schema, transaction, autocommit). Runs the SQL the
 * driver sends, translating what H2 lacks.
 */
public class Session {
    /** Session parameters the service knows, with their defaults: name -> {default, type, description}. */
    static final String[][] PARAMETERS = {
        {"AUTOCOMMIT", "true", "BOOLEAN", "The autocommit property determines whether is statement should to be implicitly wrapped within a transaction or not."},
        {"TIMEZONE", TimeZone.getDefault().getID(), "STRING", "time zone"},
        {"JDBC_QUERY_RESULT_FORMAT", "", "STRING", "Format used to serialize the query result to send back to jdbc"},
        {"JDBC_TREAT_DECIMAL_AS_INT", "true", "BOOLEAN", "When true, JDBC treats decimal values with scale 0 as integers."},
        {"CLIENT_TIMESTAMP_TYPE_MAPPING", "TIMESTAMP_LTZ", "STRING", "If a variable binding is of type TIMESTAMP, this is the type it maps to."},
        {"TIMESTAMP_TYPE_MAPPING", "TIMESTAMP_NTZ", "STRING", "If TIMESTAMP type is used, what specific TIMESTAMP* type it should map to."},
        {"TIMESTAMP_OUTPUT_FORMAT", "YYYY-MM-DD HH24:MI:SS.FF3 TZHTZM", "STRING", "Display format for TIMESTAMP values."},
        {"TIMESTAMP_NTZ_OUTPUT_FORMAT", "YYYY-MM-DD HH24:MI:SS.FF3", "STRING", "Display format for TIMESTAMP_NTZ values."},
        {"TIMESTAMP_LTZ_OUTPUT_FORMAT", "", "STRING", "Display format for TIMESTAMP_LTZ values."},
        {"TIMESTAMP_TZ_OUTPUT_FORMAT", "", "STRING", "Display format for TIMESTAMP_TZ values."},
        {"DATE_OUTPUT_FORMAT", "YYYY-MM-DD", "STRING", "Display format for DATE values."},
        {"TIME_OUTPUT_FORMAT", "HH24:MI:SS", "STRING", "Display format for TIME values."},
        {"BINARY_OUTPUT_FORMAT", "HEX", "STRING", "Display format for binary values."},
        {"CLIENT_SESSION_KEEP_ALIVE", "false", "BOOLEAN", "If true, the client keeps the session alive."},
        {"CLIENT_RESULT_CHUNK_SIZE", "160", "NUMBER", "Result chunk size in MB."},
        {"QUERY_TAG", "", "STRING", "String (up to 4096 characters) used to tag statements."},
        {"QUOTED_IDENTIFIERS_IGNORE_CASE", "false", "BOOLEAN", "If true, the case of quoted identifiers is ignored."},
        {"STATEMENT_TIMEOUT_IN_SECONDS", "172800", "NUMBER", "Timeout in seconds for statements."},
        {"ROWS_PER_RESULTSET", "0", "NUMBER", "Maximum number of rows in a result set (0 means no limit)."},
    };

    /**
     * The version string is fixed here, so CURRENT_VERSION() always returns it; Snowflake's
     * CURRENT_VERSION() reports the release the account is actually running.
     */
    static final String VERSION = "8.40.1";

    final SnowflakeStandIn server;
    final long id;
    final String user;
    final String clientAppId;
    final String clientVersion;
    final Connection conn;
    final Map<String, String> params = new LinkedHashMap<>();
    /** H2 column labels of rewritten expressions -> the text the statement had (e.g. '8.40.1' -> CURRENT_VERSION()). */
    private final Map<String, String> labels = new LinkedHashMap<>();
    volatile String token, masterToken;
    volatile long masterExpiry;
    String database, schema, warehouse, role, account;
    String lastQueryId;
    private boolean explicitTx;

    Session(SnowflakeStandIn server, long id, String user, String clientAppId, String clientVersion) throws SQLException {
        this.server = server;
        this.id = id;
        this.user = user;
        this.clientAppId = clientAppId;
        this.clientVersion = clientVersion;
        this.conn = server.openConnection();
        // Each session starts from the PARAMETERS defaults. There TIMEZONE is the JVM's default
        // zone, whereas Snowflake's default TIMEZONE is America/Los_Angeles.
        for (String[] p : PARAMETERS) {
            params.put(p[0], p[1]);
        }
        // Every session starts with role PUBLIC here. Snowflake starts a session with the role
        // requested at login, or else the user's default role.
        this.role = "PUBLIC";
    }

    /** The format SELECT results use: the session parameter if set, else by the client's version. */
    boolean useArrow() {
        String f = params.get("JDBC_QUERY_RESULT_FORMAT");
        if (f != null && !f.isEmpty()) {
            return f.equalsIgnoreCase("ARROW");
        }
        return SnowflakeStandIn.versionAtLeast(clientVersion, 3, 11);
    }

    void close() {
        try {
            if (!conn.getAutoCommit()) {
                conn.rollback();
            }
            conn.close();
        } catch (SQLException ignored) {
            // connection already gone
        }
    }

    // ---------------------------------------------------------------- statements

    /** Runs one statement atomically: when it fails, nothing it wrote stays. The run carries cancellation and the bindings. */
    ResultData execute(String sqlText, JsonNode bindings, boolean describeOnly, SnowflakeStandIn.QueryRun run)
            throws SfError {
        boolean auto;
        java.sql.Savepoint start;
        try {
            auto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            start = conn.setSavepoint();
        } catch (SQLException e) {
            throw SfError.fromSql(e);
        }
        boolean done = false;
        try {
            ResultData r = executeStatement(sqlText, bindings, describeOnly, run);
            done = true;
            return r;
        } finally {
            try {
                if (!done) {
                    conn.rollback(start);
                }
            } catch (SQLException ignored) {
                // a DDL statement already ended the transaction
            }
            // autocommit again (committing) unless the statement began a transaction or turned autocommit off
            if (auto && !explicitTx && !"false".equals(params.get("AUTOCOMMIT"))) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    throw SfError.fromSql(e);
                }
            }
        }
    }

    private ResultData executeStatement(String sqlText, JsonNode bindings, boolean describeOnly, SnowflakeStandIn.QueryRun run)
            throws SfError {
        String sql = trimStatement(sqlText);
        String up = sql.toUpperCase(Locale.ROOT);
        String first = firstWord(up);
        try {
            switch (first) {
                case "USE":
                    return use(sql);
                case "ALTER":
                    if (up.matches("(?s)ALTER\\s+SESSION\\s.*")) {
                        return alterSession(sql);
                    }
                    break;
                case "COMMIT":
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                    endExplicit();
                    return status("Statement executed successfully.", 0x5200);
                case "ROLLBACK":
                    if (!conn.getAutoCommit()) {
                        conn.rollback();
                    }
                    endExplicit();
                    return status("Statement executed successfully.", 0x5300);
                case "BEGIN":
                    if (up.matches("(?s)BEGIN(\\s+(WORK|TRANSACTION))?(\\s+NAME\\s+\\S+)?")) {
                        conn.setAutoCommit(false);
                        explicitTx = true;
                        return status("Statement executed successfully.", 0x5100);
                    }
                    break;
                case "SHOW":
                    return Metadata.show(this, sql);
                case "CREATE":
                case "DROP":
                case "LIST":
                case "LS":
                case "REMOVE":
                case "RM":
                case "COPY": {
                    ResultData r = server.stages.execute(this, sql, first);
                    if (r != null) {
                        return r;
                    }
                    break;
                }
                case "DESC":
                case "DESCRIBE":
                    return Metadata.describe(this, sql);
                default:
                    break;
            }
            return runSql(sql, first, bindings, describeOnly, run);
        } catch (SQLException e) {
            if (run != null && run.cancelled) {
                throw new SfError("000604", "57014", "SQL execution canceled");
            }
            throw SfError.fromSql(e);
        }
    }

    private void endExplicit() throws SQLException {
        if (explicitTx) {
            explicitTx = false;
            conn.setAutoCommit(Boolean.parseBoolean(params.get("AUTOCOMMIT")));
        }
    }

    private static final Pattern INFO_TABLES = Pattern.compile(
        "(?i)(?:(?:\"[^\"]*\"|\\w+)\\s*\\.\\s*)?(?:\"INFORMATION_SCHEMA\"|\\bINFORMATION_SCHEMA)\\s*\\.\\s*(?:\"TABLES\"|TABLES\\b)");

    private ResultData runSql(String sql, String first, JsonNode bindings, boolean describeOnly,
                              SnowflakeStandIn.QueryRun run) throws SQLException, SfError {
        List<String> temps = new ArrayList<>();
        try {
            sql = materialize(sql, temps);
            return runTranslated(sql, first, bindings, describeOnly, run);
        } finally {
            for (String t : temps) {
                try (Statement st = conn.createStatement()) {
                    st.execute("DROP TABLE IF EXISTS " + t);
                }
            }
        }
    }

    private static final Pattern RESULT_SCAN = Pattern.compile("(?i)\\bTABLE\\s*\\(\\s*RESULT_SCAN\\s*\\(\\s*'([^']*)'\\s*\\)\\s*\\)");
    private static final Pattern INFO_STAGES = Pattern.compile(
        "(?i)(?:(?:\"[^\"]*\"|\\w+)\\s*\\.\\s*)?(?:\"INFORMATION_SCHEMA\"|\\bINFORMATION_SCHEMA)\\s*\\.\\s*(?:\"STAGES\"|STAGES\\b)");
    private static final java.util.concurrent.atomic.AtomicLong TEMP_IDS = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Makes what H2 can't query directly into temporary tables of the stand-in's schema for this
     * statement: TABLE(RESULT_SCAN('id')) (an earlier result of the session),
     * INFORMATION_SCHEMA.STAGES and INFORMATION_SCHEMA.TABLES (with the service's COMMENT column
     * and TABLE_TYPE names).
     */
    private String materialize(String sql, List<String> temps) throws SQLException, SfError {
        Matcher m = RESULT_SCAN.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String id = m.group(1).equalsIgnoreCase("LAST_QUERY_ID()") ? lastQueryId : m.group(1);
            ResultData r = server.resultOf(this, id);
            if (r == null) {
                throw new SfError("000709", "02000", "Statement " + id + " not found");
            }
            List<String> names = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (ResultData.Column c : r.columns) {
                names.add(c.name);
                types.add(h2Type(c));
            }
            String t = "STANDIN.\"T" + TEMP_IDS.incrementAndGet() + "\"";
            m.appendReplacement(sb, Matcher.quoteReplacement(tempTable(t, names, types, r.rows, temps)));
        }
        m.appendTail(sb);
        sql = sb.toString();
        if (INFO_STAGES.matcher(sql).find()) {
            List<String> names = java.util.Arrays.asList("STAGE_CATALOG", "STAGE_SCHEMA", "STAGE_NAME", "STAGE_URL",
                "STAGE_REGION", "STAGE_TYPE", "STAGE_OWNER", "COMMENT");
            List<String> types = java.util.Collections.nCopies(names.size(), "VARCHAR");
            String t = tempTable("STANDIN.\"STAGES\"", names, types, server.stages.infoRows(this), temps);
            sql = INFO_STAGES.matcher(sql).replaceAll(Matcher.quoteReplacement(t));
        }
        if (INFO_TABLES.matcher(sql).find()) {
            List<Object[]> rows = new ArrayList<>();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                    "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, ROW_COUNT_ESTIMATE, REMARKS "
                        + "FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'STANDIN')")) {
                while (rs.next()) {
                    String type = rs.getString(4);
                    // TABLE_OWNER is always SYSADMIN in this stub, and ROW_COUNT is H2's row-count
                    // estimate (null for views). In Snowflake, TABLE_OWNER is the role that owns
                    // the table and ROW_COUNT is its actual row count.
                    rows.add(new Object[] {rs.getString(1), rs.getString(2), rs.getString(3), "SYSADMIN",
                        type.endsWith("TEMPORARY") ? "TEMPORARY TABLE" : type, "VIEW".equals(type) ? null : rs.getLong(5), rs.getString(6)});
                }
            }
            // This TABLES view has only these seven columns. Snowflake's INFORMATION_SCHEMA.TABLES
            // has many more, such as IS_TRANSIENT, CLUSTERING_KEY, BYTES, RETENTION_TIME, CREATED
            // and LAST_ALTERED.
            List<String> names = java.util.Arrays.asList("TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_OWNER",
                "TABLE_TYPE", "ROW_COUNT", "COMMENT");
            List<String> types = java.util.Arrays.asList("VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "VARCHAR", "NUMERIC(38,0)", "VARCHAR");
            String t = tempTable("STANDIN.\"TABLES\"", names, types, rows, temps);
            sql = INFO_TABLES.matcher(sql).replaceAll(Matcher.quoteReplacement(t));
        }
        return sql;
    }

    private String tempTable(String t, List<String> names, List<String> types, List<Object[]> rows, List<String> temps)
            throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(t).append(" (");
        StringBuilder ins = new StringBuilder("INSERT INTO ").append(t).append(" VALUES (");
        for (int i = 0; i < names.size(); i++) {
            ddl.append(i > 0 ? ", " : "").append('"').append(names.get(i).replace("\"", "\"\"")).append("\" ").append(types.get(i));
            ins.append(i > 0 ? ", ?" : "?");
        }
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.append(")").toString());
        }
        temps.add(t);
        try (PreparedStatement ps = conn.prepareStatement(ins.append(")").toString())) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
        return t;
    }

    private static String h2Type(ResultData.Column c) {
        switch (c.type) {
            case "fixed":
                return "NUMERIC(" + c.precision + "," + c.scale + ")";
            case "real":
                return "DOUBLE";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "DATE";
            case "time":
                return "TIME(9)";
            case "timestamp_ntz":
                return "TIMESTAMP(9)";
            case "timestamp_ltz":
            case "timestamp_tz":
                return "TIMESTAMP(9) WITH TIME ZONE";
            case "binary":
                return "VARBINARY";
            default:
                return "VARCHAR";
        }
    }

    private static final Pattern CREATE_TABLE = Pattern.compile(
        "(?is)^CREATE\\s+(OR\\s+REPLACE\\s+)?(?:(LOCAL|GLOBAL)\\s+)?(TEMPORARY|TEMP|TRANSIENT|VOLATILE)?\\s*TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?"
            + "((?:\"(?:[^\"]|\"\")*\"|[^\\s\"(])+)");

    private ResultData runTranslated(String sql, String first, JsonNode bindings, boolean describeOnly,
                                     SnowflakeStandIn.QueryRun run) throws SQLException, SfError {
        Matcher ct = CREATE_TABLE.matcher(sql);
        if (ct.find() && !describeOnly) {
            // Snowflake's temporary tables belong to the session (H2: LOCAL); OR REPLACE drops first
            if (ct.group(1) != null) {
                try (Statement st = conn.createStatement()) {
                    st.execute("DROP TABLE IF EXISTS " + ct.group(5));
                }
            }
            // Only TEMP and TEMPORARY keep their meaning here; a TRANSIENT table is created as an
            // ordinary permanent H2 table. Snowflake records it as transient (IS_TRANSIENT) and
            // gives it no fail-safe period.
            boolean temp = ct.group(3) != null && ct.group(3).toUpperCase(Locale.ROOT).startsWith("TEMP");
            sql = "CREATE " + (temp ? ("GLOBAL".equalsIgnoreCase(ct.group(2)) ? "GLOBAL" : "LOCAL") + " TEMPORARY " : "")
                + "TABLE " + (ct.group(4) == null ? "" : "IF NOT EXISTS ") + ct.group(5) + sql.substring(ct.end());
        }
        String h2sql = translate(sql, first);
        try (PreparedStatement ps = conn.prepareStatement(h2sql)) {
            if (run != null) {
                run.statement = ps;
                if (run.cancelled) {
                    throw new SfError("000604", "57014", "SQL execution canceled");
                }
                if (run.timeoutSeconds > 0) {
                    ps.setQueryTimeout(run.timeoutSeconds);
                }
            }
            boolean isDml = first.equals("INSERT") || first.equals("UPDATE") || first.equals("DELETE")
                || first.equals("MERGE");
            if (describeOnly) {
                ResultData r = new ResultData();
                ResultSetMetaData md = ps.getMetaData();
                if (md != null && !isDml) {
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        r.add(column(md, i));
                    }
                    r.formatFollowsSession = true;
                } else if (isDml) {
                    r = dmlResult(first, sql, 0);
                    r.rows.clear();
                }
                r.statementTypeId = typeId(first);
                return r;
            }
            boolean batch = run != null && run.bindStage != null && !run.bindStage.isEmpty()
                ? bindStaged(ps, run.bindStage) : bind(ps, bindings);
            if (isDml) {
                long count;
                if (batch) {
                    count = 0;
                    for (long c : ps.executeLargeBatch()) {
                        count += Math.max(c, 0);
                    }
                } else {
                    count = ps.executeLargeUpdate();
                }
                return dmlResult(first, sql, count);
            }
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    ResultData r = read(rs);
                    if (first.equals("CALL") && r.columns.size() == 1) {
                        r.columns.get(0).name = procedureName(sql);
                    }
                    r.statementTypeId = typeId(first);
                    r.formatFollowsSession = true;
                    return r;
                }
            }
            return ddlStatus(sql, first);
        }
    }

    /** Sets the bindings; arrays run as a batch, one row per element. True when batched. */
    private boolean bind(PreparedStatement ps, JsonNode bindings) throws SQLException, SfError {
        if (bindings == null || !bindings.isObject() || bindings.size() == 0) {
            return false;
        }
        int rows = 1;
        boolean array = false;
        for (Iterator<Map.Entry<String, JsonNode>> it = bindings.fields(); it.hasNext(); ) {
            JsonNode v = field(it.next().getValue(), "value");
            if (v != null && v.isArray()) {
                array = true;
                rows = v.size();
            }
        }
        for (int r = 0; r < rows; r++) {
            for (Iterator<Map.Entry<String, JsonNode>> it = bindings.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                int pos;
                try {
                    pos = Integer.parseInt(e.getKey().trim());
                } catch (NumberFormatException ex) {
                    throw new SfError("002049", "42601", "SQL compilation error: Named bindings are not supported: " + e.getKey());
                }
                JsonNode type = field(e.getValue(), "type");
                JsonNode v = field(e.getValue(), "value");
                if (v != null && v.isArray()) {
                    v = v.get(r);
                }
                setParam(ps, pos, type == null ? "TEXT" : type.asText(), v);
            }
            if (array) {
                ps.addBatch();
            }
        }
        return array;
    }

    /** The rows of the staged files as the bindings, one execution per row. */
    private boolean bindStaged(PreparedStatement ps, String location) throws SQLException, SfError {
        List<String[]> rows = server.stages.bindRows(this, location);
        int n = ps.getParameterMetaData().getParameterCount();
        for (String[] row : rows) {
            for (int i = 0; i < n; i++) {
                ps.setString(i + 1, i < row.length ? row[i] : null);
            }
            ps.addBatch();
        }
        return true;
    }

    private static void setParam(PreparedStatement ps, int pos, String type, JsonNode v) throws SQLException {
        if (v == null || v.isNull()) {
            ps.setNull(pos, Types.NULL);
            return;
        }
        String s = v.asText();
        switch (type.toUpperCase(Locale.ROOT)) {
            case "FIXED":
                ps.setBigDecimal(pos, new BigDecimal(s.trim()));
                break;
            case "REAL":
                ps.setDouble(pos, Double.parseDouble(s.trim()));
                break;
            case "BOOLEAN":
                ps.setBoolean(pos, s.equalsIgnoreCase("true") || s.equals("1"));
                break;
            case "DATE":
                // epoch milliseconds whose UTC date is the date
                ps.setObject(pos, LocalDate.ofEpochDay(Math.floorDiv(Long.parseLong(s.trim()), 86400000L)));
                break;
            case "TIME":
                ps.setObject(pos, LocalTime.ofNanoOfDay(Long.parseLong(s.trim())));
                break;
            case "TIMESTAMP_NTZ": {
                Instant i = nanosToInstant(s);
                ps.setObject(pos, LocalDateTime.ofInstant(i, ZoneOffset.UTC));
                break;
            }
            case "TIMESTAMP_LTZ":
            case "TIMESTAMP_TZ": {
                String[] parts = s.trim().split("\\s+");
                Instant i = nanosToInstant(parts[0]);
                ZoneOffset off = parts.length > 1
                    ? ZoneOffset.ofTotalSeconds((Integer.parseInt(parts[1]) - 1440) * 60)
                    : ZoneOffset.UTC;
                ps.setObject(pos, OffsetDateTime.ofInstant(i, off));
                break;
            }
            case "BINARY":
                ps.setBytes(pos, unhex(s));
                break;
            default:
                ps.setString(pos, s);
        }
    }

    private static Instant nanosToInstant(String s) {
        BigDecimal n = new BigDecimal(s.trim());
        BigDecimal[] qr = n.divideAndRemainder(BigDecimal.valueOf(1_000_000_000L));
        long sec = qr[0].longValue();
        long nano = qr[1].longValue();
        if (nano < 0) {
            sec -= 1;
            nano += 1_000_000_000L;
        }
        return Instant.ofEpochSecond(sec, nano);
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private ResultData dmlResult(String first, String sql, long count) throws SQLException {
        ResultData r = new ResultData();
        r.statementTypeId = typeId(first);
        switch (first) {
            case "INSERT":
                r.add(ResultData.Column.fixed("number of rows inserted", 38, 0)).row(BigDecimal.valueOf(count));
                break;
            case "UPDATE":
                r.add(ResultData.Column.fixed("number of rows updated", 38, 0));
                r.add(ResultData.Column.fixed("number of multi-joined rows updated", 38, 0));
                // The multi-joined count is always zero here. Snowflake counts the target rows
                // that an UPDATE with a join matched more than once.
                r.row(BigDecimal.valueOf(count), BigDecimal.ZERO);
                break;
            case "DELETE":
                r.add(ResultData.Column.fixed("number of rows deleted", 38, 0)).row(BigDecimal.valueOf(count));
                break;
            default: {
                // MERGE: one column per kind of clause present, all rows counted on the first
                String up = sql.toUpperCase(Locale.ROOT);
                List<Object> vals = new ArrayList<>();
                if (up.matches("(?s).*WHEN\\s+NOT\\s+MATCHED.*")) {
                    r.add(ResultData.Column.fixed("number of rows inserted", 38, 0));
                    vals.add(BigDecimal.valueOf(vals.isEmpty() ? count : 0));
                }
                if (up.matches("(?s).*THEN\\s+UPDATE.*")) {
                    r.add(ResultData.Column.fixed("number of rows updated", 38, 0));
                    vals.add(BigDecimal.valueOf(vals.isEmpty() ? count : 0));
                }
                if (up.matches("(?s).*THEN\\s+DELETE.*")) {
                    r.add(ResultData.Column.fixed("number of rows deleted", 38, 0));
                    vals.add(BigDecimal.valueOf(vals.isEmpty() ? count : 0));
                }
                if (vals.isEmpty()) {
                    r.add(ResultData.Column.fixed("number of rows updated", 38, 0));
                    vals.add(BigDecimal.valueOf(count));
                }
                r.rows.add(vals.toArray());
            }
        }
        for (ResultData.Column c : r.columns) {
            c.nullable = false;
        }
        return r;
    }

    private ResultData ddlStatus(String sql, String first) {
        Matcher m = Pattern.compile("(?is)^(CREATE|DROP)\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:LOCAL\\s+|GLOBAL\\s+)?(?:TEMPORARY|TEMP|TRANSIENT)\\s+)?"
            + "(TABLE|VIEW|SCHEMA|DATABASE|SEQUENCE|PROCEDURE|FUNCTION|ALIAS)\\s+(?:IF\\s+(?:NOT\\s+)?EXISTS\\s+)?([^\\s(]+)").matcher(sql);
        String text = "Statement executed successfully.";
        if (m.find()) {
            String kind = m.group(2).substring(0, 1).toUpperCase(Locale.ROOT) + m.group(2).substring(1).toLowerCase(Locale.ROOT);
            List<String> parts = parseName(m.group(3));
            String name = parts.get(parts.size() - 1);
            text = m.group(1).equalsIgnoreCase("CREATE")
                ? kind + " " + name + " successfully created."
                : name + " successfully dropped.";
        }
        return status(text, typeId(first));
    }

    static ResultData status(String text, int typeId) {
        ResultData r = new ResultData();
        r.add(ResultData.Column.text("status")).row(text);
        r.columns.get(0).nullable = false;
        r.statementTypeId = typeId;
        return r;
    }

    static int typeId(String first) {
        switch (first) {
            case "SELECT":
            case "WITH":
            case "VALUES":
            case "TABLE":
            case "CALL":
                return 0x1000;
            case "INSERT":
                return 0x3100;
            case "UPDATE":
                return 0x3200;
            case "DELETE":
                return 0x3300;
            case "MERGE":
                return 0x3400;
            case "SHOW":
                return 0x4400;
            case "DESC":
            case "DESCRIBE":
                return 0x4500;
            case "USE":
                return 0x4300;
            default:
                return 0x6000;
        }
    }

    // ---------------------------------------------------------------- reading H2 results

    ResultData read(ResultSet rs) throws SQLException {
        ResultData r = new ResultData();
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++) {
            ResultData.Column c = column(md, i);
            String label = c.name;
            for (Map.Entry<String, String> e : labels.entrySet()) {
                label = label.replace(e.getKey(), e.getValue());
            }
            c.name = label.replace("STANDIN.SYSTEM_WAIT(", "SYSTEM$WAIT(");
            r.add(c);
        }
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 1; i <= n; i++) {
                row[i - 1] = value(rs, i, r.columns.get(i - 1));
            }
            r.rows.add(row);
        }
        // NUMBER without precision (e.g. a procedure's result): the scale its values need
        for (int i = 0; i < n; i++) {
            ResultData.Column c = r.columns.get(i);
            if (c.type.equals("fixed") && md.getPrecision(i + 1) > 38) {
                int scale = 0;
                for (Object[] row : r.rows) {
                    if (row[i] != null) {
                        scale = Math.max(scale, Math.min(37, ((BigDecimal) row[i]).scale()));
                    }
                }
                c.scale = scale;
            }
        }
        return r;
    }

    /** The service's rowtype entry for an H2 result column. */
    ResultData.Column column(ResultSetMetaData md, int i) throws SQLException {
        String table = md.getTableName(i);
        boolean fromTable = table != null && !table.isEmpty();
        String domain = fromTable ? domainOf(md.getSchemaName(i), table, md.getColumnName(i)) : null;
        int p = md.getPrecision(i);
        int s = md.getScale(i);
        ResultData.Column c;
        switch (md.getColumnType(i)) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT: {
                int jt = md.getColumnType(i);
                int prec = fromTable ? 38 : jt == Types.TINYINT ? 3 : jt == Types.SMALLINT ? 5 : jt == Types.INTEGER ? 10 : 18;
                c = ResultData.Column.fixed(md.getColumnLabel(i), prec, 0);
                break;
            }
            case Types.NUMERIC:
            case Types.DECIMAL:
                if ("DECFLOAT".equalsIgnoreCase(md.getColumnTypeName(i))) {
                    c = new ResultData.Column(md.getColumnLabel(i), "real");
                    break;
                }
                c = ResultData.Column.fixed(md.getColumnLabel(i), Math.min(Math.max(p, 1), 38), Math.min(Math.max(s, 0), 37));
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                c = new ResultData.Column(md.getColumnLabel(i), "real");
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                c = new ResultData.Column(md.getColumnLabel(i), "boolean");
                break;
            case Types.DATE:
                c = new ResultData.Column(md.getColumnLabel(i), "date");
                break;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                c = new ResultData.Column(md.getColumnLabel(i), "time");
                c.precision = 0;
                c.scale = 9;
                break;
            case Types.TIMESTAMP:
                c = new ResultData.Column(md.getColumnLabel(i), "timestamp_ntz");
                c.precision = 0;
                c.scale = 9;
                break;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                c = new ResultData.Column(md.getColumnLabel(i),
                    !fromTable || "TIMESTAMP_LTZ".equals(domain) ? "timestamp_ltz" : "timestamp_tz");
                c.precision = 0;
                c.scale = 9;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                c = new ResultData.Column(md.getColumnLabel(i), "binary");
                c.length = Math.min(p <= 0 ? 8388608 : p, 8388608);
                c.byteLength = c.length;
                break;
            default:
                if ("VARIANT".equals(domain) || md.getColumnType(i) == Types.ARRAY || md.getColumnType(i) == Types.OTHER) {
                    // OBJECT columns share the VARIANT domain, so they are reported as variant.
                    // Snowflake reports OBJECT as its own type.
                    c = new ResultData.Column(md.getColumnLabel(i), "variant");
                } else {
                    c = ResultData.Column.text(md.getColumnLabel(i));
                    c.length = Math.min(p <= 0 ? 16777216 : p, 16777216);
                    c.byteLength = Math.min(c.length * 4L, 16777216L) == 16777216L ? 16777216 : c.length * 4;
                }
        }
        c.nullable = md.isNullable(i) != ResultSetMetaData.columnNoNulls;
        if (fromTable && "STANDIN".equals(md.getSchemaName(i))) {
            // the stand-in's temporary tables: an INFORMATION_SCHEMA view or a RESULT_SCAN
            boolean view = table.equals("TABLES") || table.equals("STAGES");
            c.database = view ? md.getCatalogName(i) : "";
            c.schema = view ? "INFORMATION_SCHEMA" : "";
            c.table = view ? table : "";
        } else if (fromTable) {
            c.database = md.getCatalogName(i);
            c.schema = md.getSchemaName(i);
            c.table = table;
        } else {
            c.database = database == null ? "" : database;
            c.schema = schema == null ? "" : schema;
        }
        return c;
    }

    private String domainOf(String schemaName, String table, String column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            ps.setString(1, schemaName);
            ps.setString(2, table);
            ps.setString(3, column);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static Object value(ResultSet rs, int i, ResultData.Column c) throws SQLException {
        Object v;
        switch (c.type) {
            case "fixed":
                v = rs.getBigDecimal(i);
                break;
            case "real": {
                double d = rs.getDouble(i);
                v = rs.wasNull() ? null : d;
                break;
            }
            case "boolean": {
                boolean b = rs.getBoolean(i);
                v = rs.wasNull() ? null : b;
                break;
            }
            case "date":
                v = rs.getObject(i, LocalDate.class);
                break;
            case "time":
                v = rs.getObject(i, LocalTime.class);
                break;
            case "timestamp_ntz":
                v = rs.getObject(i, LocalDateTime.class);
                break;
            case "timestamp_ltz":
            case "timestamp_tz":
                v = rs.getObject(i, OffsetDateTime.class);
                break;
            case "binary":
                v = rs.getBytes(i);
                break;
            default:
                v = rs.getString(i);
        }
        return v;
    }

    // ---------------------------------------------------------------- session commands

    private ResultData use(String sql) throws SfError, SQLException {
        Matcher m = Pattern.compile("(?is)^USE\\s+(?:(WAREHOUSE|DATABASE|SCHEMA|ROLE)\\s+)?(.+)$").matcher(sql);
        if (!m.find()) {
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error line 1 at position 0 unexpected '" + sql + "'.");
        }
        String kind = m.group(1) == null ? "DATABASE" : m.group(1).toUpperCase(Locale.ROOT);
        List<String> parts = parseName(m.group(2).trim());
        switch (kind) {
            case "WAREHOUSE":
                // Any warehouse or role name is accepted and just stored. Snowflake fails USE
                // WAREHOUSE for a warehouse that doesn't exist, and USE ROLE for a role that isn't
                // granted to the user.
                warehouse = parts.get(parts.size() - 1);
                break;
            case "ROLE":
                role = parts.get(parts.size() - 1);
                break;
            case "DATABASE":
                if (!server.databaseName().equals(parts.get(0))) {
                    throw SfError.cannotPerform();
                }
                database = parts.get(0);
                if (parts.size() > 1) {
                    setSchema(parts.get(1));
                } else if (schemaExists("PUBLIC")) {
                    setSchema("PUBLIC");
                }
                break;
            default:
                if (parts.size() > 1) {
                    if (!server.databaseName().equals(parts.get(0))) {
                        throw SfError.cannotPerform();
                    }
                    database = parts.get(0);
                } else if (database == null) {
                    throw new SfError("090105", "22000", "Cannot perform USE SCHEMA. This session does not have a current database. Call 'USE DATABASE', or use a qualified name.");
                }
                setSchema(parts.get(parts.size() - 1));
        }
        return status("Statement executed successfully.", 0x4300);
    }

    /** Makes name the current schema, when it exists (else 002043). */
    void setSchema(String name) throws SfError, SQLException {
        if (!schemaExists(name)) {
            throw SfError.cannotPerform();
        }
        conn.setSchema(name);
        schema = name;
    }

    boolean schemaExists(String name) throws SQLException {
        if (Metadata.hidden(name)) {
            return false;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private ResultData alterSession(String sql) throws SfError, SQLException {
        Matcher m = Pattern.compile("(?is)^ALTER\\s+SESSION\\s+(SET|UNSET)\\s+(.+)$").matcher(sql);
        if (!m.find()) {
            throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error line 1 unexpected '" + sql + "'.");
        }
        boolean set = m.group(1).equalsIgnoreCase("SET");
        for (String item : splitTopLevel(m.group(2), ',')) {
            String key;
            String value = null;
            int eq = item.indexOf('=');
            if (set) {
                if (eq < 0) {
                    throw new SfError("001003", "42000", "SQL compilation error:\nsyntax error unexpected '" + item.trim() + "'.");
                }
                // SET accepts any parameter name and stores it without checking. Snowflake rejects
                // ALTER SESSION SET with an unknown parameter name.
                key = item.substring(0, eq).trim().toUpperCase(Locale.ROOT);
                value = unquote(item.substring(eq + 1).trim());
            } else {
                key = item.trim().toUpperCase(Locale.ROOT);
                // UNSET of a name missing from PARAMETERS leaves value null, so setParameter
                // removes the key rather than failing. Snowflake rejects unknown parameter names
                // here as well.
                for (String[] p : PARAMETERS) {
                    if (p[0].equals(key)) {
                        value = p[1];
                    }
                }
            }
            setParameter(key, value);
        }
        return status("Statement executed successfully.", 0x4100);
    }

    /** Sets one session parameter, applying what it means to the H2 connection. */
    void setParameter(String key, String value) throws SQLException {
        key = key.toUpperCase(Locale.ROOT);
        if (value == null) {
            params.remove(key);
            return;
        }
        if (key.equals("AUTOCOMMIT")) {
            boolean on = value.equalsIgnoreCase("true") || value.equals("1");
            value = Boolean.toString(on);
            if (!explicitTx) {
                conn.setAutoCommit(on);
            }
        } else if (key.equals("TIMEZONE")) {
            try (Statement st = conn.createStatement()) {
                st.execute("SET TIME ZONE '" + value.replace("'", "''") + "'");
            }
        }
        params.put(key, value);
    }

    // ---------------------------------------------------------------- SQL translation

    /**
     * Rewrites what H2 lacks, outside string literals and quoted identifiers: :N bindings,
     * CURRENT_VERSION() and the other context functions, SYSTEM$WAIT, and Snowflake type
     * names in CREATE/ALTER/CAST.
     */
    String translate(String sql, String first) {
        labels.clear();
        boolean ddl = first.equals("CREATE") || first.equals("ALTER");
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = sql.length();
        StringBuilder plain = new StringBuilder();
        while (i < n) {
            char ch = sql.charAt(i);
            if (ch == '\'' || ch == '"') {
                out.append(rewritePlain(plain.toString(), ddl));
                plain.setLength(0);
                int j = i + 1;
                while (j < n) {
                    if (sql.charAt(j) == ch) {
                        if (j + 1 < n && sql.charAt(j + 1) == ch) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    if (ch == '\'' && sql.charAt(j) == '\\' && j + 1 < n) {
                        j++;
                    }
                    j++;
                }
                out.append(sql, i, Math.min(j + 1, n));
                i = j + 1;
            } else {
                plain.append(ch);
                i++;
            }
        }
        out.append(rewritePlain(plain.toString(), ddl));
        return out.toString();
    }

    private String rewritePlain(String s, boolean ddl) {
        if (s.isEmpty()) {
            return s;
        }
        s = s.replaceAll(":(\\d+)\\b", "?$1");
        s = replaceFn(s, "CURRENT_VERSION", literal(VERSION));
        s = replaceFn(s, "CURRENT_REGION", literal(server.region));
        s = replaceFn(s, "CURRENT_WAREHOUSE", literal(warehouse));
        s = replaceFn(s, "CURRENT_DATABASE", literal(database));
        s = replaceFn(s, "CURRENT_SCHEMA", literal(schema));
        s = replaceFn(s, "CURRENT_ROLE", literal(role));
        s = replaceFn(s, "CURRENT_USER", literal(user));
        s = replaceFn(s, "CURRENT_ACCOUNT", literal(server.accountOf(this)));
        s = replaceFn(s, "CURRENT_SESSION", literal(Long.toString(id)));
        s = replaceFn(s, "CURRENT_CLIENT", literal(clientAppId + " " + clientVersion));
        s = replaceFn(s, "LAST_QUERY_ID", literal(lastQueryId));
        s = replaceFn(s, "CURRENT_TIMESTAMP", "CURRENT_TIMESTAMP(9)");
        s = replaceFn(s, "CURRENT_DATE", "CURRENT_DATE");
        s = replaceFn(s, "CURRENT_TIME", "LOCALTIME(9)");
        s = s.replaceAll("(?i)\\bSYSTEM\\$WAIT\\s*\\(", "STANDIN.SYSTEM_WAIT(");
        if (ddl) {
            s = rewriteTypes(s);
        } else {
            Matcher m = Pattern.compile("(?i)\\bAS\\s+([A-Z_]+(?:\\s*\\(\\s*\\d+\\s*(?:,\\s*\\d+\\s*)?\\))?)").matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement("AS " + rewriteTypes(m.group(1))));
            }
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    private String replaceFn(String s, String fn, String replacement) {
        Matcher m = Pattern.compile("(?i)\\b" + fn + "\\s*\\(\\s*\\)").matcher(s);
        if (!m.find()) {
            return s;
        }
        labels.put(replacement, fn + "()");
        return m.replaceAll(Matcher.quoteReplacement(replacement));
    }

    private static String literal(String v) {
        return v == null ? "CAST(NULL AS VARCHAR)" : "'" + v.replace("'", "''") + "'";
    }

    /** Snowflake type names to H2 ones (TIMESTAMP_LTZ and VARIANT as the stand-in's domains). */
    static String rewriteTypes(String s) {
        s = s.replaceAll("(?i)\\b(TIMESTAMP_NTZ|DATETIME)\\b(?!\\s*\\()", "TIMESTAMP(9)");
        s = s.replaceAll("(?i)\\b(TIMESTAMP_NTZ|DATETIME)\\b", "TIMESTAMP");
        s = s.replaceAll("(?i)\\bTIMESTAMP_LTZ\\b(\\s*\\(\\s*\\d+\\s*\\))?", "STANDIN.TIMESTAMP_LTZ");
        // TIMESTAMP_TZ(n) always becomes nanosecond precision here. Snowflake keeps the n that was
        // declared.
        s = s.replaceAll("(?i)\\bTIMESTAMP_TZ\\b(\\s*\\(\\s*(\\d+)\\s*\\))?", "TIMESTAMP(9) WITH TIME ZONE");
        // A bare TIMESTAMP always becomes a timestamp without time zone here, so the
        // TIMESTAMP_TYPE_MAPPING parameter is ignored. Snowflake maps TIMESTAMP to whichever type
        // that parameter names.
        s = s.replaceAll("(?i)\\bTIMESTAMP\\b(?!\\s*\\()(?!\\s+WITH)(?!\\s*')", "TIMESTAMP(9)");
        s = s.replaceAll("(?i)\\bTIME\\b(?!\\s*\\()(?!\\s+ZONE)(?!\\s*')", "TIME(9)");
        s = s.replaceAll("(?i)\\b(VARIANT|OBJECT)\\b", "STANDIN.VARIANT");
        s = s.replaceAll("(?i)\\bSTRING\\b", "VARCHAR");
        s = s.replaceAll("(?i)\\b(NUMBER|NUMERIC|DECIMAL)\\b(?!\\s*\\()", "NUMERIC(38,0)");
        s = s.replaceAll("(?i)\\bNUMBER\\b", "NUMERIC");
        s = s.replaceAll("(?i)\\b(INT|INTEGER|BIGINT|SMALLINT|TINYINT|BYTEINT)\\b", "NUMERIC(38,0)");
        s = s.replaceAll("(?i)(?<!VAR)\\bBINARY\\b(?!\\s*\\()", "VARBINARY");
        return s;
    }

    // ---------------------------------------------------------------- small text helpers

    static String trimStatement(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        // leading comments
        while (true) {
            if (s.startsWith("--")) {
                int nl = s.indexOf('\n');
                s = nl < 0 ? "" : s.substring(nl + 1).trim();
            } else if (s.startsWith("/*")) {
                int e = s.indexOf("*/");
                s = e < 0 ? "" : s.substring(e + 2).trim();
            } else {
                break;
            }
        }
        return s;
    }

    static String firstWord(String up) {
        Matcher m = Pattern.compile("^\\(*\\s*([A-Z_]+)").matcher(up);
        return m.find() ? m.group(1) : "";
    }

    /** Splits a dotted name into its parts: unquoted parts upper-cased, quoted ones kept with "" as ". */
    static List<String> parseName(String s) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int i = 0;
        s = s.trim();
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '"') {
                int j = i + 1;
                while (j < s.length()) {
                    if (s.charAt(j) == '"') {
                        if (j + 1 < s.length() && s.charAt(j + 1) == '"') {
                            cur.append('"');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    cur.append(s.charAt(j));
                    j++;
                }
                i = j + 1;
            } else if (ch == '.') {
                parts.add(cur.toString());
                cur.setLength(0);
                i++;
            } else if (Character.isWhitespace(ch)) {
                i++;
            } else {
                cur.append(Character.toUpperCase(ch));
                i++;
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    static List<String> splitTopLevel(String s, char sep) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == sep && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    static String unquote(String v) {
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
            return v.substring(1, v.length() - 1).replace("''", "'");
        }
        return v;
    }

    private static String procedureName(String sql) {
        Matcher m = Pattern.compile("(?is)^CALL\\s+([^(]+)\\(").matcher(sql);
        if (!m.find()) {
            return "CALL";
        }
        List<String> parts = parseName(m.group(1));
        return parts.get(parts.size() - 1);
    }

    static JsonNode field(JsonNode node, String name) {
        if (node == null || !node.isObject()) {
            return null;
        }
        JsonNode v = node.get(name);
        if (v != null) {
            return v;
        }
        for (Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(name)) {
                return node.get(k);
            }
        }
        return null;
    }
}
