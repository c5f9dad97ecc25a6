package ZenlaRo;

/** Makes the executable statements of a connection, once configured with its properties. */
public class StatementFactory {
    private ConfigSource config;

    public void configure(ConfigSource config) {
        this.config = config;
    }

    public StatementBase createStatement(QueryRequest request) throws Exception {
        return new ArrowStatement((ConnectionProperties)config, request);
    }

    /** A prepared statement is the same statement; its values come with each execution. */
    public StatementBase createPreparedStatement(QueryRequest request) throws Exception {
        return new ArrowStatement((ConnectionProperties)config, request);
    }
}
