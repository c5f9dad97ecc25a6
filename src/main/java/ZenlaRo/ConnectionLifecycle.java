package ZenlaRo;

/**
 * The session operations of a connection delegate: login, test, transactions and close.
 */
public interface ConnectionLifecycle {
    /** Logs in and prepares the session. */
    void initializeSession() throws Exception;

    /** Throws when the session is not usable. */
    void testConnection() throws Exception;

    void reset() throws Exception;

    void onClose() throws Exception;

    void close() throws Exception;

    boolean getAutoCommit() throws Exception;

    void setAutoCommit(boolean value) throws Exception;

    void commit() throws Exception;

    void rollback() throws Exception;

    void setHoldability(int value) throws Exception;
}
