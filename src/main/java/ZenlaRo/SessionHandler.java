package ZenlaRo;

/**
 * The statement operations of a connection delegate: building, running and closing statements,
 * batches and their results.
 */
public interface SessionHandler {
    SqlStatement createStatement(QueryRequest request) throws Exception;

    void executeStatement(SqlStatement stmt, SessionContext session) throws Exception;

    void executeStatementWithBindings(SqlStatement stmt, SessionContext session, SessionStatement state)
            throws Exception;

    int[] executeBatch() throws Exception;

    int getUpdateCount(int index);

    Exception getError(int index);

    int getSize();

    StatementBase createBaseStatement(QueryRequest request) throws Exception;

    StatementBase createPreparedStatement(QueryRequest request) throws Exception;

    void configure(ConfigSource props);

    /** True when the failed work may run again (the session was re-established). */
    boolean handleRetry(Exception e);

    void onError(Exception e);
}
