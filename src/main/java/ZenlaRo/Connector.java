package ZenlaRo;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/**
 * What one connection is made from: its ConnectionProperties, its logger (when Logfile is set) and
 * its delegate chain, ArrowEnabledConnection over SnowflakeSession, registered with the properties
 * so that getConnection() on them returns the chain's head.
 */
public class Connector {
    private final String settings;
    private final Hashtable<String, Object> original;
    private final ConnectionProperties properties;
    private final SFLogger logger;
    /** Kept by ConnectorFactory for a pooled connector: when it was made, when its session went
     *  idle in the pool (0: in use), and whether it was taken from the pool logged in. */
    final long created = System.currentTimeMillis();
    long idleSince;
    boolean reused;

    /**
     * @param settings the connection string it was made for (the factory's key)
     * @param props    the merged settings, names normalised
     */
    public Connector(String settings, Map<String, Object> props) throws SnowflakeException {
        this.settings = settings;
        this.original = new Hashtable<>(props);
        this.properties = new ConnectionProperties(props);
        String logfile = properties.getProperty("logfile");
        if (!StringHelper.isNullOrEmpty(logfile)) {
            logger = new SFLogger(logfile, properties.getLogVerbosity(),
                    StringHelper.defaultIfNull(properties.getProperty("logmodules"), ""),
                    SFLogger.parseFileSize(properties.getProperty("maxlogfilesize"), 100L * 1024 * 1024),
                    properties.getInt("maxlogfilecount", -1));
        } else {
            logger = null;
        }
        properties.setLogger(logger);
        properties.setConnection(new ArrowEnabledConnection(properties, new SnowflakeSession(properties)));
    }

    public String getSettings() {
        return settings;
    }

    /** The settings this connector was made from, before the driver added any of its own values. */
    Hashtable<String, Object> getOriginalSettings() {
        return new Hashtable<>(original);
    }

    public ConnectionProperties getConnectionProperties() {
        return properties;
    }

    /** The logger, or null when Logfile is not set. */
    public SFLogger getLogger() {
        return logger;
    }

    /**
     * Whether the property must never appear in the log: the driver's own "_persist_" values and
     * the names listed in the HideProperties setting (separated by commas or semicolons).
     */
    public boolean isHiddenProperty(String name) {
        String key = ConnectionProperties.normalize(name);
        if (key.startsWith("_persist_")) {
            return true;
        }
        String hidden = properties.getProperty("hideproperties");
        for (String h : StringHelper.split(StringHelper.replace(StringHelper.defaultIfNull(hidden, ""), ";", ","), true, ",")) {
            if (!h.isEmpty() && ConnectionProperties.normalize(h).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Other setting as it may be logged: hidden pairs left out and secret values masked.
     */
    public String filterOtherProperty(String other) throws Exception {
        if (StringHelper.isNullOrEmpty(other)) {
            return other;
        }
        String mask = ProductInfo.getMaskSettings();
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : ClientInfoPopulator.parse(other).entrySet()) {
            if (isHiddenProperty(e.getKey())) {
                continue;
            }
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(e.getKey()).append('=').append(StringHelper.maskValue(e.getKey(), e.getValue(), mask));
        }
        return out.toString();
    }

    /** Logs the message with its {n} placeholders filled, when there is a logger. */
    public void log(int level, LogCategory category, String message, Object... args) {
        if (logger != null) {
            logger.logFormat(level, category.forConnection(properties.getConnectionId()), message, args);
        }
    }

    /** Called when its connection closes: hands a logged-in session back to its pool, or ends it. */
    public void close() throws SQLException {
        if (!ConnectorFactory.getInstance().release(this)) {
            end();
        }
    }

    /** Ends the session: onClose, then close, on every link of the delegate chain; throws the first failure. */
    void end() throws SQLException {
        Exception failure = null;
        try {
            for (ConnectionDelegate d = properties.getConnection(); d != null; d = d.getDelegate()) {
                try {
                    d.onClose();
                    d.close();
                } catch (Exception e) {
                    failure = failure == null ? e : failure;
                }
            }
        } catch (Exception e) {
            failure = failure == null ? e : failure;
        }
        if (failure != null) {
            throw CoreConnection.toSQLException(failure);
        }
    }
}
