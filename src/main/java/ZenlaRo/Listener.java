package ZenlaRo;

/**
 * Receives the events of a provider connection.
 */
public interface Listener {
}
