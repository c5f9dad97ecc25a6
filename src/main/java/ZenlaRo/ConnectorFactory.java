package ZenlaRo;

import java.util.Hashtable;
import java.util.Map;

/**
 * Makes Connectors and remembers the open ones by their settings string. A connection made for a
 * settings string the factory already knows starts from the settings of the known connector; the
 * values given now replace those.
 */
public final class ConnectorFactory {
    private static final ConnectorFactory instance = new ConnectorFactory();

    private final Hashtable<String, Connector> connectors = new Hashtable<>();

    private ConnectorFactory() {
    }

    public static ConnectorFactory getInstance() {
        return instance;
    }

    public Connector create(String kind, String settings, Map<String, Object> props) throws SnowflakeException {
        Hashtable<String, Object> merged = new Hashtable<>();
        Connector known = find(settings);
        if (known != null) {
            merged.putAll(known.getOriginalSettings());
        }
        merged.putAll(props);
        Connector connector = new Connector(kind, settings, merged);
        connectors.put(settings, connector);
        return connector;
    }

    /** The open connector made for this settings string, or null. */
    public Connector find(String settings) {
        return settings == null ? null : connectors.get(settings);
    }

    /** Forgets the connector, if it is still the one kept for its settings. */
    public void remove(Connector connector) {
        connectors.remove(connector.getSettings(), connector);
    }
}
