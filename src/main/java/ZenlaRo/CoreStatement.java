/*
 * Prepared values are kept by position until an execute or addBatch turns them into an ordered
 * bind list, and that is where gaps are rejected. Each execute path funnels into run, which drops
 * the previous result and count, sorts the reply by statement type into a result set or an update
 * count, and turns a timeout into SQLTimeoutException. Plain DDL and status-only replies count as
 * 0 rows. executeBatch queues each row with the chain, then runs them with one chain-level
 * executeBatch and reports failures as BatchUpdateException. The volatile running field is how
 * cancel, called from another thread, reaches the statement run is waiting on.
 */
package ZenlaRo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The driver's statement; one class serves plain, prepared and callable statements. A
 * statement's SQL goes through SessionContext.of, a QueryRequest and the connection's delegate
 * chain (ConnectionProperties.getConnection): rows come back as a QueryResult wrapped in a
 * CoreResultSet; INSERT, UPDATE, DELETE and MERGE run through executeStatement and report their
 * update count.
 */
public class CoreStatement implements CallableStatement {
    /**
     * Supplies the delegate chain, the open checks, procedure result sets, the MaxRows fallback
     * and the shared exception helpers.
     */
    private final CoreConnection connection;
    /**
     * Null for a plain statement. preparedSql and addBatch(String) check it to keep plain and
     * prepared use apart.
     */
    private final String sql;
    /**
     * These three are stored and reported back by the getResultSet* getters; run does not read
     * them.
     */
    private final int resultSetType;
    private final int resultSetConcurrency;
    private final int resultSetHoldability;
    /** Prepared parameter values by 1-based position. */
    private final TreeMap<Integer, BindValue> parameters = new TreeMap<Integer, BindValue>();
    /** Batch rows: SQL texts of a plain statement, or bound rows (BindValueList) of a prepared one. */
    private final List<Object> batch = new ArrayList<Object>();
    /** The statement running now, for cancel. */
    private volatile SqlStatement running;

    /**
     * The result of the last run, if it produced rows; the next execute, getMoreResults or close
     * closes it and clears it.
     */
    private CoreResultSet resultSet;
    /**
     * -1 means no update count is pending, which is what getUpdateCount reports after a result set
     * or before any execute.
     */
    private int updateCount = -1;
    /**
     * 0 means no limit set on the statement, which lets effectiveMaxRows fall back to the
     * connection property.
     */
    private int maxRows;
    private int fetchSize;
    /**
     * Seconds; sent with each QueryRequest, and when it is 0 an error code 630 is not reworded as
     * a timeout in run.
     */
    private int queryTimeout;
    /**
     * Once close sets it, every method that calls checkOpen throws; the result-set getters still
     * answer.
     */
    private boolean closed;

    /** kind (2 plain, 3 prepared, 4 callable) is what the callers pass; whether sql is null tells them apart here. */
    public CoreStatement(CoreConnection connection, int kind, int resultSetType, int resultSetConcurrency,
                         int resultSetHoldability) throws SQLException {
        // Passes a null sql, which marks the statement as plain: executeQuery() and addBatch()
        // then refuse, and addBatch(String) is allowed.
        this(connection, kind, null, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CoreStatement(CoreConnection connection, int kind, String sql, int resultSetType, int resultSetConcurrency,
                         int resultSetHoldability) throws SQLException {
        this.connection = connection;
        this.sql = sql;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
    }

    // ---- running ----

    /** Runs sql with the bound values (null: none); true when it left a result set, false for an update count. */
    private boolean run(String sqlText, BindValueList binds) throws SQLException {
        // Closing the old result and resetting the count before anything else means a failed run
        // leaves neither the previous rows nor the previous count behind.
        checkOpen();
        closeResultSet();
        updateCount = -1;
        SqlStatement stmt = null;
        try {
            ArrowEnabledConnection chain = chain();
            // The bind count goes into the session along with the text; the statement type it
            // yields decides which branch below handles the reply.
            SessionContext session = SessionContext.of(sqlText, binds == null ? 0 : binds.size());
            // The connection is checked against this session before any statement is created. A
            // failure here passes through the same catch as any later error.
            connection.checkOpen(session);
            // queryTimeout travels inside the request, so a limit set with setQueryTimeout applies
            // from the next run onwards.
            stmt = chain.createStatement(new QueryRequest(session, 1, queryTimeout, null));
            // Published before execution so cancel from another thread can find it; the finally
            // block clears it on every exit.
            running = stmt;
            StatementType type = session.getStatementType();
            if (type == StatementType.INSERT || type == StatementType.UPDATE || type == StatementType.DELETE
                    || type == StatementType.MERGE) {
                // Unbound DML reads count 0 straight from the chain. Bound DML is queued as a
                // single row and run through the chain's executeBatch, and its first count is the
                // result.
                if (binds == null) {
                    chain.executeStatement(stmt, session);
                    updateCount = chain.getUpdateCount(0);
                } else {
                    chain.executeStatementWithBindings(stmt, session, new SessionStatement(binds));
                    updateCount = chain.executeBatch()[0];
                }
                return false;
            }
            // Every statement that is not DML, DDL included, is run as a query, because its reply
            // is a QueryResult that the checks below inspect.
            QueryResult result = chain.executeQuery(stmt, binds == null ? null : new SessionStatement(binds), 0);
            // CREATE, DROP, ALTER and USE always count as commands, whatever shape their reply
            // has.
            boolean command = type == StatementType.CREATE || type == StatementType.DROP || type == StatementType.ALTER
                    || type == StatementType.USE;
            // An OTHER statement whose reply has two columns, or one column not named status, is
            // kept as a result set.
            if (type == StatementType.OTHER) {
                // Other commands (COMMIT, TRUNCATE, ...) answer with a single "status" column.
                command = result.getColumnCount() == 1 && "status".equalsIgnoreCase(result.getColumn(0).getColumnName());
            }
            // The status result is closed here because no caller ever receives it.
            if (command) {
                // A command's status row is reported as an update count of 0.
                result.close();
                updateCount = 0;
                return false;
            }
            // CALL, EXEC and SP replies are wrapped by the connection. Only ordinary queries get
            // the effective MaxRows limit and a link back to this statement.
            boolean procedure = type == StatementType.CALL || type == StatementType.EXEC || type == StatementType.SP;
            resultSet = procedure ? connection.createProcedureResultSet(result)
                    : new CoreResultSet(result, connection, this, effectiveMaxRows());
            return true;
        } catch (Exception e) {
            // Cancelled here at the timeout, or by the service at the query_timeout sent (630)
            if (stmt instanceof ArrowStatement && ((ArrowStatement) stmt).isTimedOut()
                    || queryTimeout > 0 && e instanceof QueryException && ((QueryException) e).getErrorCode() == 630) {
                // Both timeout cases produce SQLState 57014, with the seconds in the message and
                // the original exception as cause. With queryTimeout 0, only the ArrowStatement
                // flag can trigger this.
                throw new SQLTimeoutException("The query exceeded the timeout of " + queryTimeout
                        + " seconds and was canceled.", "57014", e);
            }
            // Every other failure, runtime exceptions from the chain included, goes through the
            // connection's shared conversion.
            throw CoreConnection.toSQLException(e);
        } finally {
            // Cleared on success and failure alike, so a later cancel cannot reach a statement
            // that has finished.
            running = null;
        }
    }

    /** The head of the connection's delegate chain, which builds and runs statements. */
    private ArrowEnabledConnection chain() {
        // Looked up on each call rather than cached, and cast to ArrowEnabledConnection, so the
        // connection properties must hold one.
        return (ArrowEnabledConnection) connection.getConnectionProperties().getConnection();
    }

    private int effectiveMaxRows() {
        // The statement's own limit wins. With setMaxRows(0) and MaxRows=500 the limit is 500;
        // with the property absent, -1 comes back and is returned as 0, meaning no limit.
        if (maxRows > 0) {
            return maxRows;
        }
        int fromProperty = connection.getConnectionProperties().getInt("MaxRows", -1);
        return fromProperty > 0 ? fromProperty : 0;
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The statement is closed.");
        }
    }

    private void closeResultSet() throws SQLException {
        // Nulling after close lets a repeated call do nothing, and lets getResultSet return null.
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

    private String preparedSql() throws SQLException {
        // A plain statement reaches this when a no-argument execute, executeQuery, executeUpdate
        // or addBatch is called.
        if (sql == null) {
            throw new SQLException("This statement has no SQL of its own; pass the SQL to execute.");
        }
        return sql;
    }

    /** The bound values "1", "2", ... in order; null when none are set. */
    private BindValueList binds() throws SQLException {
        // With no parameters set, the result is null, so run sends no SessionStatement and takes
        // the unbound path, even for SQL with placeholders.
        if (parameters.isEmpty()) {
            return null;
        }
        BindValueList list = new BindValueList();
        // Walks 1 up to the highest index set. With 1 and 3 set, index 2 throws; with 1 and 2 set,
        // two values come back in order. The map is not cleared after execute, so values carry
        // over to the next run until clearParameters.
        for (int i = 1; i <= parameters.lastKey(); i++) {
            if (!parameters.containsKey(i)) {
                throw new SQLException("No value was set for parameter " + i + ".");
            }
            list.add(parameters.get(i));
        }
        return list;
    }

    private void setParameter(int index, int jdbcType, Object value) throws SQLException {
        checkOpen();
        // Only indexes below 1 are rejected here; a gap is found later, when binds builds the
        // list.
        if (index < 1) {
            throw new SQLException("Parameter index " + index + " is out of range.");
        }
        // Dates and times are bound as SnowflakeTimestamp, the form every bind formatter reads.
        if (value instanceof java.util.Date) {
            // Also catches java.sql.Date, Time and Timestamp, which extend java.util.Date. The
            // jdbcType chosen by the caller or by typeOf stays as it was before the wrap.
            value = new SnowflakeTimestamp((java.util.Date) value);
        }
        // The position as text becomes the bind name, so index 2 is named "2". Setting the same
        // index again replaces its value.
        parameters.put(index, new BindValue(String.valueOf(index), jdbcType, value));
    }

    private void setParameter(int index, Object value) throws SQLException {
        // The type is inferred from the boxed value: setInt gives Integer and therefore INTEGER,
        // setLong gives BIGINT.
        setParameter(index, typeOf(value), value);
    }

    /** The JDBC type of a Java value. */
    private static int typeOf(Object x) {
        // Order matters: java.sql.Date and Time are tested before java.util.Date, which both
        // extend. Null gives NULL, and anything unlisted, String included, falls through to
        // VARCHAR.
        if (x == null) {
            return Types.NULL;
        } else if (x instanceof Integer) {
            return Types.INTEGER;
        } else if (x instanceof Long) {
            return Types.BIGINT;
        } else if (x instanceof Short) {
            return Types.SMALLINT;
        } else if (x instanceof Byte) {
            return Types.TINYINT;
        } else if (x instanceof BigDecimal || x instanceof java.math.BigInteger) {
            return Types.DECIMAL;
        } else if (x instanceof Double) {
            return Types.DOUBLE;
        } else if (x instanceof Float) {
            return Types.FLOAT;
        } else if (x instanceof Boolean) {
            return Types.BOOLEAN;
        } else if (x instanceof Date) {
            return Types.DATE;
        } else if (x instanceof Time) {
            return Types.TIME;
        } else if (x instanceof java.util.Date) {
            return Types.TIMESTAMP;
        } else if (x instanceof byte[]) {
            return Types.BINARY;
        }
        return Types.VARCHAR;
    }

    @Override
    public ResultSet executeQuery(String sqlText) throws SQLException {
        // Passes null binds, so on a prepared statement this runs the given text and ignores any
        // bound parameters.
        return query(sqlText, null);
    }

    private ResultSet query(String sqlText, BindValueList binds) throws SQLException {
        // A statement that produced an update count is rejected here, but it has already run on
        // the service by then.
        if (!run(sqlText, binds)) {
            throw new SQLException("The statement did not return a result set.");
        }
        return resultSet;
    }

    @Override
    public boolean execute(String sqlText) throws SQLException {
        // Always unbound; true means getResultSet now holds the rows, false means getUpdateCount
        // holds the count.
        return run(sqlText, null);
    }

    @Override
    public int executeUpdate(String sqlText) throws SQLException {
        return update(sqlText, null);
    }

    private int update(String sqlText, BindValueList binds) throws SQLException {
        // When SQL run for an update returns rows instead, the result set is closed at once and 0
        // is returned.
        if (run(sqlText, binds)) {
            closeResultSet();
            return 0;
        }
        return updateCount;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // preparedSql runs first, so a plain statement fails with its own message before binds
        // looks for gaps.
        return query(preparedSql(), binds());
    }

    @Override
    public boolean execute() throws SQLException {
        return run(preparedSql(), binds());
    }

    @Override
    public int executeUpdate() throws SQLException {
        return update(preparedSql(), binds());
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        // Null after DML, after a command, after getMoreResults, and before any execute.
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        // -1 when the last run left a result set, and after getMoreResults.
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        // Each run yields at most one result, so this closes the current one, clears the count and
        // reports no further result.
        checkOpen();
        closeResultSet();
        updateCount = -1;
        return false;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        checkOpen();
        if (max < 0) {
            throw new SQLException("MaxRows must be 0 or more.");
        }
        // effectiveMaxRows reads this at each run, so a change does not affect a result set that
        // is already open.
        this.maxRows = max;
    }

    @Override
    public int getMaxRows() throws SQLException {
        checkOpen();
        return maxRows;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        if (rows < 0) {
            throw new SQLException("The fetch size must be 0 or more.");
        }
        this.fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        checkOpen();
        if (seconds < 0) {
            throw new SQLException("The query timeout must be 0 or more.");
        }
        // A new value takes effect from the next run or executeBatch, when the next QueryRequest
        // is built.
        this.queryTimeout = seconds;
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return queryTimeout;
    }

    @Override
    public void close() throws SQLException {
        // A second close returns at once; the result set was already closed and nulled by the
        // first.
        if (closed) {
            return;
        }
        closeResultSet();
        // Batch rows and parameters stay as they are, but checkOpen now blocks any use of them.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public java.sql.Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // No warnings are kept, so an open statement always reports null.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    @Override
    public int getResultSetType() throws SQLException {
        // No checkOpen here, so these three getters answer even after close.
        return resultSetType;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return resultSetConcurrency;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return resultSetHoldability;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping goes through the connection's shared helper, as in the metadata class.
        return CoreConnection.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    // ---- prepared parameters (kept by position) ----

    @Override
    public void clearParameters() throws SQLException {
        checkOpen();
        // Queued batch rows are separate lists built by binds, so clearing the map does not empty
        // rows already added.
        parameters.clear();
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        // The caller's sqlType is kept with the null value, unlike setObject(i, null), which
        // infers Types.NULL.
        setParameter(index, sqlType, null);
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {
        // Autoboxed to Boolean, for which typeOf picks BOOLEAN.
        setParameter(index, x);
    }

    @Override
    public void setByte(int index, byte x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setShort(int index, short x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setInt(int index, int x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setLong(int index, long x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setFloat(int index, float x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setDouble(int index, double x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        // The type is given explicitly, so setBigDecimal(1, null) still binds DECIMAL rather than
        // NULL.
        setParameter(index, Types.DECIMAL, x);
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        // typeOf decides here, so setString(1, null) binds Types.NULL, not VARCHAR.
        setParameter(index, x);
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException {
        setParameter(index, Types.BINARY, x);
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        // DATE is kept as the bind type even though setParameter wraps the value in
        // SnowflakeTimestamp.
        setParameter(index, Types.DATE, x);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException {
        setParameter(index, Types.TIME, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException {
        setParameter(index, Types.TIMESTAMP, x);
    }

    @Override
    public void setObject(int index, Object x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType) throws SQLException {
        // The caller's type is stored as given; the value is not converted to match it.
        setParameter(index, targetSqlType, x);
    }

    // ---- batches and cancel ----

    @Override
    public void addBatch() throws SQLException {
        // Called for its check alone: a plain statement throws here.
        preparedSql();
        BindValueList row = binds();
        // An empty list stands in when no parameters are set, so executeBatch can cast every
        // non-String row.
        batch.add(row == null ? new BindValueList() : row);
    }

    @Override
    public void addBatch(String sqlText) throws SQLException {
        checkOpen();
        // Keeps each batch to one kind: a prepared statement queues only bind lists, and a plain
        // one only SQL texts.
        if (sql != null) {
            throw new SQLException("A prepared statement batches its own SQL; use addBatch().");
        }
        // The text is not parsed until executeBatch, so bad SQL surfaces only when the batch runs.
        batch.add(sqlText);
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        batch.clear();
    }

    /**
     * Queues every row with the chain (executeStatementWithBindings) and runs them with its
     * executeBatch. A failed row is reported as EXECUTE_FAILED in a BatchUpdateException; a row
     * that fails alone ends the batch there.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        connection.checkOpen();
        closeResultSet();
        updateCount = -1;
        // The queue is copied and emptied before anything runs, so the batch is empty afterwards
        // even when running fails.
        List<Object> rows = new ArrayList<Object>(batch);
        batch.clear();
        if (rows.isEmpty()) {
            // An empty batch returns without touching the chain, after the open checks above.
            return new int[0];
        }
        ArrowEnabledConnection chain = chain();
        int n = rows.size();
        SessionContext[] sessions = new SessionContext[n];
        SqlStatement[] stmts = new SqlStatement[n];
        int[] counts;
        try {
            for (int i = 0; i < n; i++) {
                // Prepared rows all reuse the session and statement of row 0, while plain rows
                // each parse their own text. Three texts give three sessions and statements; three
                // bound rows give one of each.
                boolean shared = sql != null && i > 0;
                sessions[i] = shared ? sessions[0] : SessionContext.of(sql != null ? sql : (String) rows.get(i));
                stmts[i] = shared ? stmts[0] : chain.createStatement(new QueryRequest(sessions[i], 1, queryTimeout, null));
            }
        } catch (Exception e) {
            // A failure while building statements raises a plain SQLException rather than a
            // BatchUpdateException, and nothing has been queued yet.
            throw CoreConnection.toSQLException(e);
        }
        try {
            for (int i = 0; i < n; i++) {
                Object row = rows.get(i);
                // A plain row is queued with an empty bind list; a prepared row is queued with its
                // own values.
                chain.executeStatementWithBindings(stmts[i], sessions[i],
                        new SessionStatement(row instanceof String ? new BindValueList() : (BindValueList) row));
            }
            counts = chain.executeBatch();
        } catch (Exception e) {
            // counts holds getUpdateCount for each of the chain's getSize() entries and then
            // EXECUTE_FAILED. With getSize() 2, counts is [c0, c1, EXECUTE_FAILED].
            counts = new int[chain.getSize() + 1];
            for (int i = 0; i < counts.length - 1; i++) {
                counts[i] = chain.getUpdateCount(i);
            }
            counts[counts.length - 1] = EXECUTE_FAILED;
            // The message comes from StringHelper, and the vendor code from converting the same
            // exception.
            throw new BatchUpdateException(StringHelper.errorMessage(e), null, CoreConnection.toSQLException(e).getErrorCode(), counts, e);
        }
        // Even after a successful executeBatch, each row's error is checked. The first one found
        // raises a BatchUpdateException that carries the full counts array.
        for (int i = 0; i < counts.length; i++) {
            Exception error = chain.getError(i);
            if (error != null) {
                throw new BatchUpdateException(StringHelper.errorMessage(error), null,
                        CoreConnection.toSQLException(error).getErrorCode(), counts, error);
            }
        }
        return counts;
    }

    /** Asks the service to abort the statement's running query. */
    @Override
    public void cancel() throws SQLException {
        checkOpen();
        // Read once into a local because run may clear the field at the same moment.
        SqlStatement stmt = running;
        // When nothing is running, or the statement is not an ArrowStatement, the call does
        // nothing.
        if (stmt instanceof ArrowStatement) {
            try {
                ((ArrowStatement) stmt).cancel();
            } catch (Exception e) {
                throw CoreConnection.toSQLException(e);
            }
        }
    }

    // ---- not supported ----

    private static SQLException unsupported(String method) {
        // The method name becomes the exception message.
        return new SQLFeatureNotSupportedException(method);
    }

    /**
     * Every method from here to the end throws SQLFeatureNotSupportedException. That covers all
     * named-parameter setters, all callable getters, generated keys and the scale-or-length
     * setObject.
     */
    @Override public void closeOnCompletion() throws SQLException { throw unsupported("closeOnCompletion"); }
    @Override public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw unsupported("executeUpdate"); }
    @Override public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw unsupported("executeUpdate"); }
    @Override public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported("executeUpdate"); }
    @Override public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw unsupported("execute"); }
    @Override public boolean execute(String sql, String[] columnNames) throws SQLException { throw unsupported("execute"); }
    @Override public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported("execute"); }
    @Override public Array getArray(String parameterName) throws SQLException { throw unsupported("getArray"); }
    @Override public Array getArray(int parameterIndex) throws SQLException { throw unsupported("getArray"); }
    @Override public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw unsupported("getBigDecimal"); }
    @Override public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { throw unsupported("getBigDecimal"); }
    @Override public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { throw unsupported("getBigDecimal"); }
    @Override public Blob getBlob(String parameterName) throws SQLException { throw unsupported("getBlob"); }
    @Override public Blob getBlob(int parameterIndex) throws SQLException { throw unsupported("getBlob"); }
    @Override public boolean getBoolean(String parameterName) throws SQLException { throw unsupported("getBoolean"); }
    @Override public boolean getBoolean(int parameterIndex) throws SQLException { throw unsupported("getBoolean"); }
    @Override public byte[] getBytes(String parameterName) throws SQLException { throw unsupported("getBytes"); }
    @Override public byte[] getBytes(int parameterIndex) throws SQLException { throw unsupported("getBytes"); }
    @Override public byte getByte(String parameterName) throws SQLException { throw unsupported("getByte"); }
    @Override public byte getByte(int parameterIndex) throws SQLException { throw unsupported("getByte"); }
    @Override public Reader getCharacterStream(String parameterName) throws SQLException { throw unsupported("getCharacterStream"); }
    @Override public Reader getCharacterStream(int parameterIndex) throws SQLException { throw unsupported("getCharacterStream"); }
    @Override public Clob getClob(String parameterName) throws SQLException { throw unsupported("getClob"); }
    @Override public Clob getClob(int parameterIndex) throws SQLException { throw unsupported("getClob"); }
    @Override public Date getDate(String parameterName, Calendar cal) throws SQLException { throw unsupported("getDate"); }
    @Override public Date getDate(String parameterName) throws SQLException { throw unsupported("getDate"); }
    @Override public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw unsupported("getDate"); }
    @Override public Date getDate(int parameterIndex) throws SQLException { throw unsupported("getDate"); }
    @Override public double getDouble(String parameterName) throws SQLException { throw unsupported("getDouble"); }
    @Override public double getDouble(int parameterIndex) throws SQLException { throw unsupported("getDouble"); }
    @Override public int getFetchDirection() throws SQLException { throw unsupported("getFetchDirection"); }
    @Override public float getFloat(String parameterName) throws SQLException { throw unsupported("getFloat"); }
    @Override public float getFloat(int parameterIndex) throws SQLException { throw unsupported("getFloat"); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { throw unsupported("getGeneratedKeys"); }
    @Override public int getInt(String parameterName) throws SQLException { throw unsupported("getInt"); }
    @Override public int getInt(int parameterIndex) throws SQLException { throw unsupported("getInt"); }
    @Override public long getLong(String parameterName) throws SQLException { throw unsupported("getLong"); }
    @Override public long getLong(int parameterIndex) throws SQLException { throw unsupported("getLong"); }
    @Override public int getMaxFieldSize() throws SQLException { throw unsupported("getMaxFieldSize"); }
    @Override public ResultSetMetaData getMetaData() throws SQLException { throw unsupported("getMetaData"); }
    @Override public boolean getMoreResults(int current) throws SQLException { throw unsupported("getMoreResults"); }
    @Override public Reader getNCharacterStream(String parameterName) throws SQLException { throw unsupported("getNCharacterStream"); }
    @Override public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw unsupported("getNCharacterStream"); }
    @Override public NClob getNClob(String parameterName) throws SQLException { throw unsupported("getNClob"); }
    @Override public NClob getNClob(int parameterIndex) throws SQLException { throw unsupported("getNClob"); }
    @Override public String getNString(String parameterName) throws SQLException { throw unsupported("getNString"); }
    @Override public String getNString(int parameterIndex) throws SQLException { throw unsupported("getNString"); }
    @Override public <T> T getObject(String parameterName, Class<T> type) throws SQLException { throw unsupported("getObject"); }
    @Override public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { throw unsupported("getObject"); }
    @Override public Object getObject(String parameterName) throws SQLException { throw unsupported("getObject"); }
    @Override public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw unsupported("getObject"); }
    @Override public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported("getObject"); }
    @Override public Object getObject(int parameterIndex) throws SQLException { throw unsupported("getObject"); }
    @Override public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported("getParameterMetaData"); }
    @Override public Ref getRef(String parameterName) throws SQLException { throw unsupported("getRef"); }
    @Override public Ref getRef(int parameterIndex) throws SQLException { throw unsupported("getRef"); }
    @Override public RowId getRowId(String parameterName) throws SQLException { throw unsupported("getRowId"); }
    @Override public RowId getRowId(int parameterIndex) throws SQLException { throw unsupported("getRowId"); }
    @Override public SQLXML getSQLXML(String parameterName) throws SQLException { throw unsupported("getSQLXML"); }
    @Override public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw unsupported("getSQLXML"); }
    @Override public short getShort(String parameterName) throws SQLException { throw unsupported("getShort"); }
    @Override public short getShort(int parameterIndex) throws SQLException { throw unsupported("getShort"); }
    @Override public String getString(String parameterName) throws SQLException { throw unsupported("getString"); }
    @Override public String getString(int parameterIndex) throws SQLException { throw unsupported("getString"); }
    @Override public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { throw unsupported("getTimestamp"); }
    @Override public Timestamp getTimestamp(String parameterName) throws SQLException { throw unsupported("getTimestamp"); }
    @Override public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw unsupported("getTimestamp"); }
    @Override public Timestamp getTimestamp(int parameterIndex) throws SQLException { throw unsupported("getTimestamp"); }
    @Override public Time getTime(String parameterName, Calendar cal) throws SQLException { throw unsupported("getTime"); }
    @Override public Time getTime(String parameterName) throws SQLException { throw unsupported("getTime"); }
    @Override public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw unsupported("getTime"); }
    @Override public Time getTime(int parameterIndex) throws SQLException { throw unsupported("getTime"); }
    @Override public URL getURL(String parameterName) throws SQLException { throw unsupported("getURL"); }
    @Override public URL getURL(int parameterIndex) throws SQLException { throw unsupported("getURL"); }
    @Override public boolean isCloseOnCompletion() throws SQLException { throw unsupported("isCloseOnCompletion"); }
    @Override public boolean isPoolable() throws SQLException { throw unsupported("isPoolable"); }
    @Override public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw unsupported("registerOutParameter"); }
    @Override public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw unsupported("registerOutParameter"); }
    @Override public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw unsupported("registerOutParameter"); }
    @Override public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { throw unsupported("registerOutParameter"); }
    @Override public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { throw unsupported("registerOutParameter"); }
    @Override public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException { throw unsupported("registerOutParameter"); }
    @Override public void setArray(int parameterIndex, Array x) throws SQLException { throw unsupported("setArray"); }
    @Override public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw unsupported("setAsciiStream"); }
    @Override public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw unsupported("setAsciiStream"); }
    @Override public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw unsupported("setAsciiStream"); }
    @Override public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported("setAsciiStream"); }
    @Override public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw unsupported("setAsciiStream"); }
    @Override public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported("setAsciiStream"); }
    @Override public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw unsupported("setBigDecimal"); }
    @Override public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw unsupported("setBinaryStream"); }
    @Override public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw unsupported("setBinaryStream"); }
    @Override public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw unsupported("setBinaryStream"); }
    @Override public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported("setBinaryStream"); }
    @Override public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw unsupported("setBinaryStream"); }
    @Override public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported("setBinaryStream"); }
    @Override public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { throw unsupported("setBlob"); }
    @Override public void setBlob(String parameterName, InputStream inputStream) throws SQLException { throw unsupported("setBlob"); }
    @Override public void setBlob(String parameterName, Blob x) throws SQLException { throw unsupported("setBlob"); }
    @Override public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw unsupported("setBlob"); }
    @Override public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw unsupported("setBlob"); }
    @Override public void setBlob(int parameterIndex, Blob x) throws SQLException { throw unsupported("setBlob"); }
    @Override public void setBoolean(String parameterName, boolean x) throws SQLException { throw unsupported("setBoolean"); }
    @Override public void setBytes(String parameterName, byte[] x) throws SQLException { throw unsupported("setBytes"); }
    @Override public void setByte(String parameterName, byte x) throws SQLException { throw unsupported("setByte"); }
    @Override public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException { throw unsupported("setCharacterStream"); }
    @Override public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException { throw unsupported("setCharacterStream"); }
    @Override public void setCharacterStream(String parameterName, Reader x) throws SQLException { throw unsupported("setCharacterStream"); }
    @Override public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException { throw unsupported("setCharacterStream"); }
    @Override public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw unsupported("setCharacterStream"); }
    @Override public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { throw unsupported("setCharacterStream"); }
    @Override public void setClob(String parameterName, Reader reader, long length) throws SQLException { throw unsupported("setClob"); }
    @Override public void setClob(String parameterName, Reader reader) throws SQLException { throw unsupported("setClob"); }
    @Override public void setClob(String parameterName, Clob x) throws SQLException { throw unsupported("setClob"); }
    @Override public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported("setClob"); }
    @Override public void setClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported("setClob"); }
    @Override public void setClob(int parameterIndex, Clob x) throws SQLException { throw unsupported("setClob"); }
    @Override public void setCursorName(String name) throws SQLException { throw unsupported("setCursorName"); }
    @Override public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw unsupported("setDate"); }
    @Override public void setDate(String parameterName, Date x) throws SQLException { throw unsupported("setDate"); }
    @Override public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw unsupported("setDate"); }
    @Override public void setDouble(String parameterName, double x) throws SQLException { throw unsupported("setDouble"); }
    @Override public void setEscapeProcessing(boolean enable) throws SQLException { throw unsupported("setEscapeProcessing"); }
    @Override public void setFetchDirection(int direction) throws SQLException { throw unsupported("setFetchDirection"); }
    @Override public void setFloat(String parameterName, float x) throws SQLException { throw unsupported("setFloat"); }
    @Override public void setInt(String parameterName, int x) throws SQLException { throw unsupported("setInt"); }
    @Override public void setLong(String parameterName, long x) throws SQLException { throw unsupported("setLong"); }
    @Override public void setMaxFieldSize(int max) throws SQLException { throw unsupported("setMaxFieldSize"); }
    @Override public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException { throw unsupported("setNCharacterStream"); }
    @Override public void setNCharacterStream(String parameterName, Reader x) throws SQLException { throw unsupported("setNCharacterStream"); }
    @Override public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw unsupported("setNCharacterStream"); }
    @Override public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { throw unsupported("setNCharacterStream"); }
    @Override public void setNClob(String parameterName, Reader reader, long length) throws SQLException { throw unsupported("setNClob"); }
    @Override public void setNClob(String parameterName, Reader reader) throws SQLException { throw unsupported("setNClob"); }
    @Override public void setNClob(String parameterName, NClob x) throws SQLException { throw unsupported("setNClob"); }
    @Override public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported("setNClob"); }
    @Override public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported("setNClob"); }
    @Override public void setNClob(int parameterIndex, NClob x) throws SQLException { throw unsupported("setNClob"); }
    @Override public void setNString(String parameterName, String x) throws SQLException { throw unsupported("setNString"); }
    @Override public void setNString(int parameterIndex, String x) throws SQLException { throw unsupported("setNString"); }
    @Override public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw unsupported("setNull"); }
    @Override public void setNull(String parameterName, int sqlType) throws SQLException { throw unsupported("setNull"); }
    @Override public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw unsupported("setNull"); }
    @Override public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw unsupported("setObject"); }
    @Override public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw unsupported("setObject"); }
    @Override public void setObject(String parameterName, Object x) throws SQLException { throw unsupported("setObject"); }
    @Override public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { throw unsupported("setObject"); }
    @Override public void setPoolable(boolean poolable) throws SQLException { throw unsupported("setPoolable"); }
    @Override public void setRef(int parameterIndex, Ref x) throws SQLException { throw unsupported("setRef"); }
    @Override public void setRowId(String parameterName, RowId x) throws SQLException { throw unsupported("setRowId"); }
    @Override public void setRowId(int parameterIndex, RowId x) throws SQLException { throw unsupported("setRowId"); }
    @Override public void setSQLXML(String parameterName, SQLXML x) throws SQLException { throw unsupported("setSQLXML"); }
    @Override public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw unsupported("setSQLXML"); }
    @Override public void setShort(String parameterName, short x) throws SQLException { throw unsupported("setShort"); }
    @Override public void setString(String parameterName, String x) throws SQLException { throw unsupported("setString"); }
    @Override public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw unsupported("setTimestamp"); }
    @Override public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw unsupported("setTimestamp"); }
    @Override public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw unsupported("setTimestamp"); }
    @Override public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw unsupported("setTime"); }
    @Override public void setTime(String parameterName, Time x) throws SQLException { throw unsupported("setTime"); }
    @Override public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw unsupported("setTime"); }
    @Override public void setURL(String parameterName, URL x) throws SQLException { throw unsupported("setURL"); }
    @Override public void setURL(int parameterIndex, URL x) throws SQLException { throw unsupported("setURL"); }
    @Override public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported("setUnicodeStream"); }
    @Override public boolean wasNull() throws SQLException { throw unsupported("wasNull"); }
}
