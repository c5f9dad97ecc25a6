package ZenlaRo;

/**
 * A connection made by a provider's connection factory.
 */
public interface Connection {

    void open() throws Exception;

    void addListener(Listener listener);

    void close() throws Exception;
}
