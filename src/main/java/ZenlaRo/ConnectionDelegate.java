package ZenlaRo;

/**
 * One link of a connection's delegate chain (DESIGN.md section 4): ArrowEnabledConnection wraps
 * SnowflakeSession. The head is what ConnectionProperties.getConnection returns.
 */
public interface ConnectionDelegate extends MetadataSource, SessionHandler, ConnectionLifecycle {
    /** The next link of the chain, or null at its end. */
    ConnectionDelegate getDelegate() throws Exception;
}
