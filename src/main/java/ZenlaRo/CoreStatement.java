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
import java.util.TreeMap;

/**
 * The driver's statement; one class serves plain, prepared and callable statements (kind). A
 * statement's SQL goes through SessionContext.of, a QueryRequest and the connection's delegate
 * chain (ConnectionProperties.getConnection): rows come back as a QueryResult wrapped in a
 * CoreResultSet; INSERT, UPDATE, DELETE and MERGE run through executeStatement and report their
 * update count.
 */
public class CoreStatement implements CallableStatement {
    /** The kind of a plain statement (SnowflakeStatement). */
    public static final int KIND_STATEMENT = 2;
    /** The kind of a prepared statement (prepareStatement). */
    public static final int KIND_PREPARED = 3;
    /** The kind of a callable statement (prepareCall). */
    public static final int KIND_CALLABLE = 4;

    private final CoreConnection connection;
    private final int kind;
    private final String sql;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private final int resultSetHoldability;
    /** Prepared parameter values by 1-based position. */
    private final TreeMap<Integer, BindValue> parameters = new TreeMap<Integer, BindValue>();
    /** Batch rows: SQL texts of a plain statement, or bound rows (BindValueList) of a prepared one. */
    private final List<Object> batch = new ArrayList<Object>();
    /** The statement running now, for cancel. */
    private volatile SqlStatement running;

    private CoreResultSet resultSet;
    private int updateCount = -1;
    private int maxRows;
    private int fetchSize;
    private int queryTimeout;
    private boolean closed;

    public CoreStatement(CoreConnection connection, int kind, int resultSetType, int resultSetConcurrency,
                         int resultSetHoldability) throws SQLException {
        this(connection, kind, null, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CoreStatement(CoreConnection connection, int kind, String sql, int resultSetType, int resultSetConcurrency,
                         int resultSetHoldability) throws SQLException {
        this.connection = connection;
        this.kind = kind;
        this.sql = sql;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
    }

    public int getKind() {
        return kind;
    }

    /** The SQL of a prepared or callable statement; null for a plain one. */
    public String getSql() {
        return sql;
    }

    // ---- running ----

    /** Runs sql with the bound values (null: none); true when it left a result set, false for an update count. */
    private boolean run(String sqlText, BindValueList binds) throws SQLException {
        checkOpen();
        connection.checkOpen();
        closeResultSet();
        updateCount = -1;
        SqlStatement stmt = null;
        try {
            ArrowEnabledConnection chain = chain();
            SessionContext session = SessionContext.of(sqlText);
            stmt = chain.createStatement(new QueryRequest(session, 1, queryTimeout, null));
            running = stmt;
            StatementType type = session.getStatementType();
            if (type == StatementType.INSERT || type == StatementType.UPDATE || type == StatementType.DELETE
                    || type == StatementType.MERGE) {
                if (binds == null) {
                    chain.executeStatement(stmt, session);
                    updateCount = chain.getUpdateCount(0);
                } else {
                    chain.executeStatementWithBindings(stmt, session, new SessionStatement(binds));
                    updateCount = chain.executeBatch()[0];
                }
                return false;
            }
            QueryResult result = chain.executeQuery(stmt, binds == null ? null : new SessionStatement(binds), 0);
            boolean command = type == StatementType.CREATE || type == StatementType.DROP || type == StatementType.ALTER
                    || type == StatementType.USE;
            if (type == StatementType.OTHER) {
                // Other commands (COMMIT, TRUNCATE, ...) answer with a single "status" column.
                command = result.getColumnCount() == 1 && "status".equalsIgnoreCase(result.getColumn(0).getColumnName());
            }
            if (command) {
                // A command's status row is reported as an update count of 0.
                result.close();
                updateCount = 0;
                return false;
            }
            boolean procedure = type == StatementType.CALL || type == StatementType.EXEC || type == StatementType.SP;
            resultSet = procedure ? connection.createProcedureResultSet(result)
                    : new CoreResultSet(result, connection, this, effectiveMaxRows());
            return true;
        } catch (Exception e) {
            if (stmt instanceof ArrowStatement && ((ArrowStatement) stmt).isTimedOut()) {
                throw new SQLTimeoutException("The query exceeded the timeout of " + queryTimeout
                        + " seconds and was canceled.", "57014", e);
            }
            throw CoreConnection.toSQLException(e);
        } finally {
            running = null;
        }
    }

    /** The head of the connection's delegate chain, which builds and runs statements. */
    private ArrowEnabledConnection chain() {
        return (ArrowEnabledConnection) connection.getConnectionProperties().getConnection();
    }

    private int effectiveMaxRows() {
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
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

    private String preparedSql() throws SQLException {
        if (sql == null) {
            throw new SQLException("This statement has no SQL of its own; pass the SQL to execute.");
        }
        return sql;
    }

    /** The bound values "1", "2", ... in order; null when none are set. */
    private BindValueList binds() throws SQLException {
        if (parameters.isEmpty()) {
            return null;
        }
        BindValueList list = new BindValueList();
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
        if (index < 1) {
            throw new SQLException("Parameter index " + index + " is out of range.");
        }
        // Dates and times are bound as SnowflakeTimestamp, the form every bind formatter reads.
        if (value instanceof java.util.Date) {
            value = new SnowflakeTimestamp((java.util.Date) value);
        }
        parameters.put(index, new BindValue(String.valueOf(index), jdbcType, value));
    }

    private void setParameter(int index, Object value) throws SQLException {
        setParameter(index, typeOf(value), value);
    }

    /** The JDBC type of a Java value. */
    private static int typeOf(Object x) {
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
        return query(sqlText, null);
    }

    private ResultSet query(String sqlText, BindValueList binds) throws SQLException {
        if (!run(sqlText, binds)) {
            throw new SQLException("The statement did not return a result set.");
        }
        return resultSet;
    }

    @Override
    public boolean execute(String sqlText) throws SQLException {
        return run(sqlText, null);
    }

    @Override
    public int executeUpdate(String sqlText) throws SQLException {
        return update(sqlText, null);
    }

    private int update(String sqlText, BindValueList binds) throws SQLException {
        if (run(sqlText, binds)) {
            closeResultSet();
            return 0;
        }
        return updateCount;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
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
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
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
        this.queryTimeout = seconds;
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return queryTimeout;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closeResultSet();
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
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    @Override
    public int getResultSetType() throws SQLException {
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
        parameters.clear();
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        setParameter(index, sqlType, null);
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {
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
        setParameter(index, x);
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setObject(int index, Object x) throws SQLException {
        setParameter(index, x);
    }

    @Override
    public void setObject(int index, Object x, int targetSqlType) throws SQLException {
        setParameter(index, targetSqlType, x);
    }

    // ---- batches and cancel ----

    @Override
    public void addBatch() throws SQLException {
        preparedSql();
        BindValueList row = binds();
        batch.add(row == null ? new BindValueList() : row);
    }

    @Override
    public void addBatch(String sqlText) throws SQLException {
        checkOpen();
        if (sql != null) {
            throw new SQLException("A prepared statement batches its own SQL; use addBatch().");
        }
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
        List<Object> rows = new ArrayList<Object>(batch);
        batch.clear();
        if (rows.isEmpty()) {
            return new int[0];
        }
        ArrowEnabledConnection chain = chain();
        int n = rows.size();
        SessionContext[] sessions = new SessionContext[n];
        SqlStatement[] stmts = new SqlStatement[n];
        int[] counts;
        try {
            for (int i = 0; i < n; i++) {
                boolean shared = sql != null && i > 0;
                sessions[i] = shared ? sessions[0] : SessionContext.of(sql != null ? sql : (String) rows.get(i));
                stmts[i] = shared ? stmts[0] : chain.createStatement(new QueryRequest(sessions[i], 1, queryTimeout, null));
            }
        } catch (Exception e) {
            throw CoreConnection.toSQLException(e);
        }
        try {
            for (int i = 0; i < n; i++) {
                Object row = rows.get(i);
                chain.executeStatementWithBindings(stmts[i], sessions[i],
                        new SessionStatement(row instanceof String ? new BindValueList() : (BindValueList) row));
            }
            counts = chain.executeBatch();
        } catch (Exception e) {
            counts = new int[chain.getSize() + 1];
            for (int i = 0; i < counts.length - 1; i++) {
                counts[i] = chain.getUpdateCount(i);
            }
            counts[counts.length - 1] = EXECUTE_FAILED;
            throw new BatchUpdateException(StringHelper.errorMessage(e), null, CoreConnection.toSQLException(e).getErrorCode(), counts, e);
        }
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
        SqlStatement stmt = running;
        if (stmt instanceof ArrowStatement) {
            try {
                ((ArrowStatement) stmt).cancel();
            } catch (Exception e) {
                throw CoreConnection.toSQLException(e);
            }
        }
    }

    // ---- not supported ----

    @Override
    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException("closeOnCompletion");
    }

    @Override
    public int executeUpdate(String p0, int[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("executeUpdate");
    }

    @Override
    public int executeUpdate(String p0, String[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("executeUpdate");
    }

    @Override
    public int executeUpdate(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("executeUpdate");
    }

    @Override
    public boolean execute(String p0, int[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("execute");
    }

    @Override
    public boolean execute(String p0, String[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("execute");
    }

    @Override
    public boolean execute(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("execute");
    }

    @Override
    public java.sql.Array getArray(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    @Override
    public java.sql.Array getArray(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    @Override
    public java.sql.Blob getBlob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    @Override
    public java.sql.Blob getBlob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    @Override
    public boolean getBoolean(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBoolean");
    }

    @Override
    public boolean getBoolean(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBoolean");
    }

    @Override
    public byte[] getBytes(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBytes");
    }

    @Override
    public byte[] getBytes(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBytes");
    }

    @Override
    public byte getByte(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getByte");
    }

    @Override
    public byte getByte(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getByte");
    }

    @Override
    public java.io.Reader getCharacterStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    @Override
    public java.io.Reader getCharacterStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    @Override
    public java.sql.Clob getClob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    @Override
    public java.sql.Clob getClob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    @Override
    public java.sql.Date getDate(String p0, java.util.Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    @Override
    public java.sql.Date getDate(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    @Override
    public java.sql.Date getDate(int p0, java.util.Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    @Override
    public java.sql.Date getDate(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    @Override
    public double getDouble(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDouble");
    }

    @Override
    public double getDouble(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDouble");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException("getFetchDirection");
    }

    @Override
    public float getFloat(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFloat");
    }

    @Override
    public float getFloat(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFloat");
    }

    @Override
    public java.sql.ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException("getGeneratedKeys");
    }

    @Override
    public int getInt(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getInt");
    }

    @Override
    public int getInt(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getInt");
    }

    @Override
    public long getLong(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getLong");
    }

    @Override
    public long getLong(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getLong");
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException("getMaxFieldSize");
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException("getMetaData");
    }

    @Override
    public boolean getMoreResults(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getMoreResults");
    }

    @Override
    public java.io.Reader getNCharacterStream(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    @Override
    public java.io.Reader getNCharacterStream(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    @Override
    public java.sql.NClob getNClob(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    @Override
    public java.sql.NClob getNClob(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    @Override
    public String getNString(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNString");
    }

    @Override
    public String getNString(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNString");
    }

    @Override
    public <T> T getObject(String p0, Class<T> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public Object getObject(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public <T> T getObject(int p0, Class<T> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public Object getObject(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException("getParameterMetaData");
    }

    @Override
    public java.sql.Ref getRef(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    @Override
    public java.sql.Ref getRef(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    @Override
    public java.sql.RowId getRowId(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    @Override
    public java.sql.RowId getRowId(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    @Override
    public java.sql.SQLXML getSQLXML(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    @Override
    public java.sql.SQLXML getSQLXML(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    @Override
    public short getShort(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getShort");
    }

    @Override
    public short getShort(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getShort");
    }

    @Override
    public String getString(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getString");
    }

    @Override
    public String getString(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getString");
    }

    @Override
    public java.sql.Timestamp getTimestamp(String p0, java.util.Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    @Override
    public java.sql.Timestamp getTimestamp(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    @Override
    public java.sql.Timestamp getTimestamp(int p0, java.util.Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    @Override
    public java.sql.Timestamp getTimestamp(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    @Override
    public java.sql.Time getTime(String p0, java.util.Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    @Override
    public java.sql.Time getTime(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    @Override
    public java.sql.Time getTime(int p0, java.util.Calendar p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    @Override
    public java.sql.Time getTime(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    @Override
    public java.net.URL getURL(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    @Override
    public java.net.URL getURL(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException("isCloseOnCompletion");
    }

    @Override
    public boolean isPoolable() throws SQLException {
        throw new SQLFeatureNotSupportedException("isPoolable");
    }

    @Override
    public void registerOutParameter(String p0, int p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("registerOutParameter");
    }

    @Override
    public void registerOutParameter(String p0, int p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("registerOutParameter");
    }

    @Override
    public void registerOutParameter(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("registerOutParameter");
    }

    @Override
    public void registerOutParameter(int p0, int p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("registerOutParameter");
    }

    @Override
    public void registerOutParameter(int p0, int p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("registerOutParameter");
    }

    @Override
    public void registerOutParameter(int p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("registerOutParameter");
    }

    @Override
    public void setArray(int p0, java.sql.Array p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setArray");
    }

    @Override
    public void setAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public void setAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public void setAsciiStream(String p0, java.io.InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public void setAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public void setAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public void setBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBigDecimal");
    }

    @Override
    public void setBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setBinaryStream(String p0, java.io.InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setBlob(String p0, java.io.InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setBlob(String p0, java.io.InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setBlob(String p0, java.sql.Blob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setBlob(int p0, java.io.InputStream p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setBlob(int p0, java.sql.Blob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setBoolean(String p0, boolean p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBoolean");
    }

    @Override
    public void setBytes(String p0, byte[] p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBytes");
    }

    @Override
    public void setByte(String p0, byte p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setByte");
    }

    @Override
    public void setCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setCharacterStream(String p0, java.io.Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setCharacterStream(int p0, java.io.Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setClob(String p0, java.io.Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setClob(String p0, java.io.Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setClob(String p0, java.sql.Clob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setClob(int p0, java.io.Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setClob(int p0, java.io.Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setClob(int p0, java.sql.Clob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setCursorName(String p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCursorName");
    }

    @Override
    public void setDate(String p0, java.sql.Date p1, java.util.Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setDate");
    }

    @Override
    public void setDate(String p0, java.sql.Date p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setDate");
    }

    @Override
    public void setDate(int p0, java.sql.Date p1, java.util.Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setDate");
    }

    @Override
    public void setDouble(String p0, double p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setDouble");
    }

    @Override
    public void setEscapeProcessing(boolean p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setEscapeProcessing");
    }

    @Override
    public void setFetchDirection(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchDirection");
    }

    @Override
    public void setFloat(String p0, float p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFloat");
    }

    @Override
    public void setInt(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setInt");
    }

    @Override
    public void setLong(String p0, long p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setLong");
    }

    @Override
    public void setMaxFieldSize(int p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setMaxFieldSize");
    }

    @Override
    public void setNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNCharacterStream");
    }

    @Override
    public void setNCharacterStream(String p0, java.io.Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNCharacterStream");
    }

    @Override
    public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNCharacterStream");
    }

    @Override
    public void setNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNCharacterStream");
    }

    @Override
    public void setNClob(String p0, java.io.Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setNClob(String p0, java.io.Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setNClob(String p0, java.sql.NClob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setNClob(int p0, java.io.Reader p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setNClob(int p0, java.sql.NClob p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setNString(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNString");
    }

    @Override
    public void setNString(int p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNString");
    }

    @Override
    public void setNull(String p0, int p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNull");
    }

    @Override
    public void setNull(String p0, int p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNull");
    }

    @Override
    public void setNull(int p0, int p1, String p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNull");
    }

    @Override
    public void setObject(String p0, Object p1, int p2, int p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("setObject");
    }

    @Override
    public void setObject(String p0, Object p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setObject");
    }

    @Override
    public void setObject(String p0, Object p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setObject");
    }

    @Override
    public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
        throw new SQLFeatureNotSupportedException("setObject");
    }

    @Override
    public void setPoolable(boolean p0) throws SQLException {
        throw new SQLFeatureNotSupportedException("setPoolable");
    }

    @Override
    public void setRef(int p0, java.sql.Ref p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setRef");
    }

    @Override
    public void setRowId(String p0, java.sql.RowId p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setRowId");
    }

    @Override
    public void setRowId(int p0, java.sql.RowId p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setRowId");
    }

    @Override
    public void setSQLXML(String p0, java.sql.SQLXML p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setSQLXML");
    }

    @Override
    public void setSQLXML(int p0, java.sql.SQLXML p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setSQLXML");
    }

    @Override
    public void setShort(String p0, short p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setShort");
    }

    @Override
    public void setString(String p0, String p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setString");
    }

    @Override
    public void setTimestamp(String p0, java.sql.Timestamp p1, java.util.Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTimestamp");
    }

    @Override
    public void setTimestamp(String p0, java.sql.Timestamp p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTimestamp");
    }

    @Override
    public void setTimestamp(int p0, java.sql.Timestamp p1, java.util.Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTimestamp");
    }

    @Override
    public void setTime(String p0, java.sql.Time p1, java.util.Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTime");
    }

    @Override
    public void setTime(String p0, java.sql.Time p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTime");
    }

    @Override
    public void setTime(int p0, java.sql.Time p1, java.util.Calendar p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setTime");
    }

    @Override
    public void setURL(String p0, java.net.URL p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setURL");
    }

    @Override
    public void setURL(int p0, java.net.URL p1) throws SQLException {
        throw new SQLFeatureNotSupportedException("setURL");
    }

    @Override
    public void setUnicodeStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
        throw new SQLFeatureNotSupportedException("setUnicodeStream");
    }

    @Override
    public boolean wasNull() throws SQLException {
        throw new SQLFeatureNotSupportedException("wasNull");
    }
}
