package ZenlaRo;

/** A parsed statement to run, with the caller's flags, timeout (seconds) and extra data. */
public class QueryRequest {
    private SessionContext session;
    private int flags;
    private int timeout;
    private Object extra;

    public QueryRequest(SessionContext session, int flags) {
        this(session, flags, 0, null);
    }

    public QueryRequest(SessionContext session, int flags, int timeout, Object extra) {
        this.session = session;
        this.flags = flags;
        this.timeout = timeout;
        this.extra = extra;
    }

    public SessionContext getSession() {
        return session;
    }

    public int getFlags() {
        return flags;
    }

    public int getTimeout() {
        return timeout;
    }

    public Object getExtra() {
        return extra;
    }
}
