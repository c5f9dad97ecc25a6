package ZenlaRo;

/**
 * A request served by the provider's own connection factory.
 */
public class PlainRequest extends Request {

    public PlainRequest(String server, String user, String password, Connection existingConnection) {
        super(server, user, password, existingConnection);
    }
}
