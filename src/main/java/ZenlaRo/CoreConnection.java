/*
 * Serves JDBC calls for one Connector, with two guards shared by every method: checkClosed only
 * refuses a closed connection, while checkOpen also logs in once. Making statements, metadata,
 * read-only and holdability need only checkClosed, so they never start a session; transactions,
 * getCatalog, getSchema and isValid go through checkOpen first, because the delegate chain they
 * call or the values they read need a logged-in session. The volatile flags closed and
 * sessionStarted are read without a lock and are seen by every thread. Any failure from the chain
 * is turned into an SQLException by toSQLException before it leaves.
 */
package ZenlaRo;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection of the driver, over one Connector. It logs in on first use (through
 * the delegate chain's initializeSession), or at once when ConnectOnOpen is true. Transactions and
 * isValid go through the chain; JDBC features the driver does not support throw
 * SQLFeatureNotSupportedException.
 */
public class CoreConnection implements java.sql.Connection {
    /** The kinds of CoreStatement this connection makes besides SnowflakeStatement's plain kind 2. */
    public static final int KIND_PREPARED = 3;
    public static final int KIND_CALLABLE = 4;

    /**
     * The connector whose close releases or ends the session; its properties hold the delegate
     * chain's head.
     */
    private final Connector connector;
    private final ConnectionProperties properties;
    /**
     * Volatile so that a close on one thread is seen by checkOpen on another without a lock.
     */
    private volatile boolean closed;
    /**
     * Volatile because checkOpen reads it outside the lock in double-checked locking; true means
     * initializeSession has succeeded once or the pooled session was already logged in.
     */
    private volatile boolean sessionStarted;
    /**
     * The holdability given to statements by the overloads that take none; it changes only after
     * the chain accepts a new value.
     */
    private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    private Driver driver;
    private Properties driverProperties;
    private String url;

    /** The result set of a stored procedure; the driver's own package makes its kind. */
    public CoreResultSet createProcedureResultSet(QueryResult result) throws SQLException {
        return new CoreResultSet(result, this);
    }

    public CoreConnection(Connector connector) throws SQLException {
        this.connector = connector;
        this.properties = connector.getConnectionProperties();
        // A connector taken from its pool logged in already holds a session, so checkOpen must not
        // log in again; a new connector has reused false and logs in on first use.
        sessionStarted = connector.reused;
        // ConnectOnOpen makes the login happen here rather than on first use.
        if (properties.getBooleanProperty("connectonopen", false)) {
            try {
                checkOpen();
            } catch (SQLException e) {
                // Connector.close asks ConnectorFactory.release, which keeps the connector only if
                // it holds a session token and otherwise forgets and ends it, so a failed login
                // does not leave a member counted as in use in its pool.
                connector.close();
                throw e;
            }
        }
    }

    public ConnectionProperties getConnectionProperties() {
        return properties;
    }

    /**
     * Throws when the connection is closed; otherwise logs in once, the first time it is called.
     * A failed login is tried again on the next call.
     */
    public void checkOpen() throws SQLException {
        // Tested before the login so a closed connection never starts a session.
        if (closed) {
            throw new SQLException("The connection is closed.", "08003");
        }
        // The first read is outside the lock so that calls after the login cost no locking; the
        // second read, under the lock, stops two threads from both calling initializeSession.
        if (!sessionStarted) {
            synchronized (this) {
                if (!sessionStarted) {
                    try {
                        chain().initializeSession();
                    } catch (Exception e) {
                        throw toSQLException(e);
                    }
                    // Set only after initializeSession returns, so an exception leaves the flag
                    // false and the next call tries again.
                    sessionStarted = true;
                }
            }
        }
    }

    /** As checkOpen, except that a statement of an OAuth helper procedure, which needs no session, does not log in. */
    public void checkOpen(SessionContext session) throws SQLException {
        // A closed connection always goes on to checkOpen, so it throws state 08003 even for a
        // helper procedure's statement.
        if (closed || SnowflakeSession.helperProcedure(session) == null) {
            checkOpen();
        }
    }

    /** The driver and the caller's properties this connection was opened with. */
    public void setDriver(Driver driver, Properties properties) {
        this.driver = driver;
        this.driverProperties = properties;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The head is set on the properties by the Connector constructor; a null head becomes an
     * SQLException rather than a NullPointerException in the callers.
     */
    private ConnectionDelegate chain() throws SQLException {
        ConnectionDelegate head = properties.getConnection();
        if (head == null) {
            throw new SQLException("The connection has no session.");
        }
        return head;
    }

    /**
     * The exception as an SQLException: a service error keeps its numeric code as the vendor
     * code.
     */
    public static SQLException toSQLException(Exception e) {
        // An SQLException passes through as it is, keeping its own state and code.
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        String message = StringHelper.errorMessage(e);
        if (e instanceof QueryException) {
            // A QueryException gives its error code as the vendor code, with no SQL state.
            return new SQLException(message, null, ((QueryException) e).getErrorCode(), e);
        }
        if (e instanceof SnowflakeException) {
            // The error code is a string here; it is parsed with 0 as the fallback, and that
            // number becomes the vendor code.
            int code = StringHelper.parseInt(((SnowflakeException) e).getErrorCode(), 0);
            return new SQLException(message, null, code, e);
        }
        return new SQLException(message, e);
    }

    // Statements

    @Override
    public Statement createStatement() throws SQLException {
        // The overloads without them fill in TYPE_FORWARD_ONLY, CONCUR_READ_ONLY and the
        // connection's current holdability.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, holdability);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        // Only checkClosed: making a statement does not log in.
        checkClosed();
        return new cdata.jdbc.snowflake.SnowflakeStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        checkClosed();
        // KIND_PREPARED tells CoreStatement which kind of statement it is; prepareCall passes
        // KIND_CALLABLE the same way.
        return new CoreStatement(this, KIND_PREPARED, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // Only NO_GENERATED_KEYS is accepted; RETURN_GENERATED_KEYS throws, as do the overloads
        // naming key columns.
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw new SQLFeatureNotSupportedException("Generated keys are not supported.");
        }
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are not supported.");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw new SQLFeatureNotSupportedException("Generated keys are not supported.");
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency, holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        checkClosed();
        return new CoreStatement(this, KIND_CALLABLE, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        throw new SQLFeatureNotSupportedException("nativeSQL is not supported.");
    }

    // Transactions

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Transaction calls log in first because the chain works on the session; a failure from
        // the login or the chain reaches the caller as an SQLException.
        checkOpen();
        try {
            chain().setAutoCommit(autoCommit);
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        try {
            return chain().getAutoCommit();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void commit() throws SQLException {
        checkOpen();
        try {
            chain().commit();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
        try {
            chain().rollback();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        throw new SQLFeatureNotSupportedException("Transaction isolation levels are not supported.");
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException("Transaction isolation levels are not supported.");
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    // Life cycle

    /**
     * Hands the session back to its pool or ends it (Connector.close). Closing a closed connection
     * does nothing.
     */
    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        // Set before connector.close, so even when that throws the connection stays closed and a
        // second close returns at once instead of releasing the connector twice.
        closed = true;
        connector.close();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /** Whether the session answers: logs in if needed, then runs the chain's testConnection. */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        // JDBC requires a negative timeout to be rejected; a closed connection is reported invalid
        // without touching the session.
        if (timeout < 0) {
            throw new SQLException("The timeout must not be negative.");
        }
        if (closed) {
            return false;
        }
        try {
            // May start the session here; any failure, in the login or in testConnection, is
            // logged at level 2 and reported as false rather than thrown.
            checkOpen();
            chain().testConnection();
            return true;
        } catch (Exception e) {
            connector.log(2, LogCategory.CONNECTION, "isValid: {0}", StringHelper.errorMessage(e));
            return false;
        }
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw new SQLFeatureNotSupportedException("abort is not supported.");
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw new SQLFeatureNotSupportedException("Network timeouts are not supported.");
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException("Network timeouts are not supported.");
    }

    // Session settings

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Needs only an open connection; the metadata object is made new on each call.
        checkClosed();
        return new CoreDatabaseMetaData(this);
    }

    /** Sets the Readonly setting of this connection. */
    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkClosed();
        // Stored as "true" or "false" in the connection's properties; the chain is not told, and
        // isReadOnly reads the same setting back with false as its default.
        properties.setProperty("readonly", Boolean.toString(readOnly));
    }

    /** The Readonly setting. */
    @Override
    public boolean isReadOnly() throws SQLException {
        checkClosed();
        return properties.getBooleanProperty("readonly", false);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCatalog is not supported; run USE DATABASE.");
    }

    /** The session's database, as the login reported it, else the Database setting; null when none. */
    @Override
    public String getCatalog() throws SQLException {
        // The login runs first so that the session database it reports can be read; for example,
        // with no reported value and Database set to SALES, SALES is returned.
        checkOpen();
        return firstNonEmpty(properties.getProperty("_persist_sessiondatabase"), properties.getProperty("database"));
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        throw new SQLFeatureNotSupportedException("setSchema is not supported; run USE SCHEMA.");
    }

    /** The session's schema, as the login reported it, else the Schema setting; null when none. */
    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        // Same order as getCatalog: the schema the login reported wins over the Schema setting.
        return firstNonEmpty(properties.getProperty("_persist_sessionschema"), properties.getProperty("schema"));
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkClosed();
        try {
            // The chain may refuse the value; then the exception leaves before the field is set,
            // so the old holdability stays.
            chain().setHoldability(holdability);
        } catch (Exception e) {
            throw toSQLException(e);
        }
        this.holdability = holdability;
    }

    @Override
    public int getHoldability() throws SQLException {
        checkClosed();
        return holdability;
    }

    /** No warnings are kept on the connection. */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkClosed();
        // Always null, so clearWarnings has nothing to clear and only checks that the connection
        // is open.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkClosed();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException("Type maps are not supported.");
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Type maps are not supported.");
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException("Client info is not supported.", null);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException("Client info is not supported.", null);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Client info is not supported.");
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException("Client info is not supported.");
    }

    // Objects

    @Override
    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createClob is not supported.");
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createBlob is not supported.");
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createNClob is not supported.");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException("createSQLXML is not supported.");
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException("createArrayOf is not supported.");
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStruct is not supported.");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwraps to the connection itself, since it wraps no other object.
        return unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True exactly when unwrap would succeed for the same interface.
        return iface.isInstance(this);
    }

    /** The JDBC object itself as iface, which it must implement: the driver's objects wrap nothing. */
    static <T> T unwrap(Object jdbcObject, Class<T> iface) throws SQLException {
        // For example, unwrap(conn, java.sql.Connection.class) returns conn, while an interface
        // the object does not implement throws.
        if (iface.isInstance(jdbcObject)) {
            return iface.cast(jdbcObject);
        }
        throw new SQLException("Not a wrapper for " + iface.getName() + ".");
    }

    /**
     * Unlike checkOpen, it never logs in, so it suits calls that do not need the session.
     */
    private void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException("The connection is closed.", "08003");
        }
    }

    private static String firstNonEmpty(String a, String b) {
        // An empty string counts as absent: ("", "DB1") gives "DB1", and (null, "") gives null.
        return !StringHelper.isNullOrEmpty(a) ? a : (StringHelper.isNullOrEmpty(b) ? null : b);
    }
}
