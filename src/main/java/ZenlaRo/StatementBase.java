package ZenlaRo;

/** An executable statement: a request to run with a connection's properties. */
public abstract class StatementBase extends SqlStatement {
    private ConnectionProperties properties;
    private QueryRequest request;

    protected StatementBase(ConnectionProperties properties, QueryRequest request) {
        super(new SnowflakeDialect());
        this.properties = properties;
        this.request = request;
    }

    public ConnectionProperties getProperties() {
        return properties;
    }

    @Override
    public QueryRequest getRequest() {
        return request;
    }
}
