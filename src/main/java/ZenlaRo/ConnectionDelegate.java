package ZenlaRo;

/**
 * One link of a connection's delegate chain: ArrowEnabledConnection wraps SnowflakeSession. The
 * head is what ConnectionProperties.getConnection returns; it also builds and runs statements
 * (SessionHandler) and hands what it doesn't run itself down the chain.
 */
public interface ConnectionDelegate extends MetadataSource, ConnectionLifecycle {
    /** The next link of the chain, or null at its end. */
    ConnectionDelegate getDelegate() throws Exception;

    ExecutionResult execute(SqlStatement stmt) throws Exception;

    QueryResult executeQuery(SqlStatement stmt, SessionStatement state, int flags) throws Exception;

    void closeStatement(SqlStatement statement) throws Exception;
}
