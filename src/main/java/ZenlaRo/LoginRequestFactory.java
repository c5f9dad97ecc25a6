package ZenlaRo;

/**
 * Makes the LoginRequests of one connection.
 */
public class LoginRequestFactory {
    private final ConnectionProperties props;
    private final ConnectionDelegate connection;

    /**
     * @param connection the delegate chain link the requests belong to; may be null
     */
    public LoginRequestFactory(ConnectionProperties props, ConnectionDelegate connection) {
        this.props = props;
        this.connection = connection;
    }

    /**
     * A request whose parameters start with the connection id, the service URL and the current
     * session token. Rows its operations emit through createOutputRow/commitOutputRow go to the
     * collector (none when null).
     */
    public LoginRequest createRequest(LoginContext context, ResponseCollector collector) {
        LoginParameters params = ConfigFactory.createParameters();
        params.set("connectionId", props.getConnectionId());
        if (!StringHelper.isNullOrEmpty(props.getProperty("url"))) {
            params.set("url", props.getProperty("url"));
        }
        if (!StringHelper.isNullOrEmpty(props.getProperty("_persist_sessiontoken"))) {
            params.set("_persist_sessiontoken", props.getProperty("_persist_sessiontoken"));
        }
        return new LoginRequest(props, params, collector);
    }
}
