package ZenlaRo;

/**
 * A request for a connection: where to, as whom, or an existing connection to use.
 */
public abstract class Request {

	private final String server;
	private final String user;
	private final String password;
	private final Connection existingConnection;

	protected Request(String server, String user, String password, Connection existingConnection) {
		this.server = server;
		this.user = user;
		this.password = password;
		this.existingConnection = existingConnection;
	}

	public String getServer() {
		return server;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public Connection getExistingConnection() {
		return existingConnection;
	}
}
