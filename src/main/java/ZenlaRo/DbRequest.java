package ZenlaRo;

/**
 * A request for a connection that speaks a given database protocol.
 */
public class DbRequest extends Request {

    private final DbType dbType;

    public DbRequest(String server, String user, String password, DbType dbType) {
        super(server, user, password, null);
        this.dbType = dbType;
    }

    public DbType getDbType() {
        return dbType;
    }
}
