/*
 * Keeps connection factories under lower-cased provider names, plus every connection opened
 * through them, so that shutdown can close them all. createConnection looks up the factory under
 * the lock but creates, opens and adds listeners outside it. The connection is recorded only after
 * open returns. shutdown copies and clears both collections under the lock, then closes each
 * connection outside it.
 */
package ZenlaRo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connection factories by provider name, and the connections made through them.
 */
public class Registry {

	private final Map<String, ConnectionFactory> factories = new HashMap<String, ConnectionFactory>();
	private final List<Connection> connections = new ArrayList<Connection>();

	public synchronized void registerFactory(String provider, ConnectionFactory connectionFactory) {
		// Lower-casing here and in createConnection makes lookup ignore case. Registering a name
		// again replaces its earlier factory.
		factories.put(provider.toLowerCase(), connectionFactory);
	}

	/** Makes and opens a connection with the factory registered for the provider. */
	public Connection createConnection(String server, String user, String password, String provider,
			List<Listener> listeners) throws Exception {
		ConnectionFactory factory;
		synchronized (this) {
			factory = factories.get(provider.toLowerCase());
		}
		if (factory == null) {
			throw new SnowflakeException("CoreException", "No connection factory is registered for " + provider + ".");
		}
		Connection connection = factory.createConnection(server, user, password, provider);
		connection.open();
		if (listeners != null) {
			for (Listener l : listeners) {
				connection.addListener(l);
			}
		}
		synchronized (this) {
			connections.add(connection);
		}
		return connection;
	}

	/** Closes every connection made and forgets the factories. */
	public void shutdown() throws Exception {
		List<Connection> open;
		synchronized (this) {
			open = new ArrayList<Connection>(connections);
			connections.clear();
			factories.clear();
		}
		Exception first = null;
		for (Connection c : open) {
			try {
				c.close();
			} catch (Exception e) {
				// Every connection still gets closed; only the first failure is rethrown once all
				// have been tried.
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}
}
