package ZenlaRo;

/**
 * Base of the providers that hand out connections for requests.
 */
abstract class AbstractProvider {

	public abstract void addListener(Listener listener);

	public abstract Connection getConnection(Request request) throws Exception;

	public abstract void registerFactory(String provider, ConnectionFactory connectionFactory);

	public abstract void shutdown() throws Exception;
}
