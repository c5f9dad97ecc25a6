/*
 * Hands out connections. Plain requests share one cached connection made by a locally registered
 * factory, and all other requests go to a static registry shared by every instance. Listeners
 * added beforehand are attached to new connections, and shutdown closes both the cached connection
 * and the registry.
 */
package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

final class ProviderWrapper extends AbstractProvider {

	private static final Registry registry = new Registry();
	private ConnectionFactory connectionFactory;
	private Connection connection;
	private List<Listener> listeners;

	@Override
	public void addListener(Listener listener) {
		if (listeners == null) {
			listeners = new ArrayList<Listener>();
		}
		listeners.add(listener);
	}

	@Override
	public Connection getConnection(Request request) throws Exception {
		if (request instanceof PlainRequest) {
			if (connection == null
					&& (connectionFactory != null)) {
				// Cached only once open, so a failed open is tried again on the next request.
				Connection opened = connectionFactory.createConnection(request.getServer(), request.getUser(), request.getPassword(), "");
				opened.open();
				connection = opened;
				// Listeners are attached only when the connection is created, so any added later
				// never reach it.
				if (listeners != null) {
					for (Listener l : listeners) {
						connection.addListener(l);
					}
				}
			}
			else if (request.getExistingConnection() != null) {
				return request.getExistingConnection();
			}
			// With no factory and no existing connection on the request, this returns null.
			return connection;
		}
		// A DbRequest of type MySQL gets "MySQL", any other DbRequest gets "TDS", and a request
		// that is not a DbRequest gets "MySQL".
		return registry.createConnection(request.getServer(), request.getUser(), request.getPassword(),
				request instanceof DbRequest ? ((DbRequest) request).getDbType() == DbType.MySQL ? "MySQL" : "TDS" : "MySQL",
				listeners);
	}

	@Override
	public void registerFactory(String provider, ConnectionFactory connectionFactory) {
		// Only the name "ProviderBase", in any case, replaces the local factory; every other name
		// goes to the shared registry.
		if (StringHelper.equalsIgnoreCase("ProviderBase", provider)) {
			this.connectionFactory = connectionFactory;
		}
		else {
			registry.registerFactory(provider, connectionFactory);
		}
	}

	@Override
	public void shutdown() throws Exception {
		if (connection != null) {
			connection.close();
			connection = null;
		}
		registry.shutdown();
	}
}
