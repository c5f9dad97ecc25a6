package ZenlaRo;

/**
 * Makes the connections of one provider.
 */
public interface ConnectionFactory {

    Connection createConnection(String server, String user, String password, String protocol) throws Exception;
}
