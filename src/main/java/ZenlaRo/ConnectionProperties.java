package ZenlaRo;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The merged settings of one connection (URL, caller properties, defaults), plus the values the
 * driver keeps while it runs (the "_persist_" names: tokens, session database...). Names are
 * looked up the way SnowflakeDriver.connect stores them: lower case, spaces and underscores
 * removed, except that "_persist_" names keep their underscores. So "HttpTestFile", "Http Test
 * File" and "httptestfile" are one name. The name=value pairs inside the "Other" setting count as
 * if each were set on its own, replacing any value of the same name.
 */
public class ConnectionProperties implements ConfigSource {
    private static final AtomicLong connectionCounter = new AtomicLong();

    private final Hashtable<String, Object> values = new Hashtable<>();
    private final String connectionId = Long.toString(connectionCounter.incrementAndGet());
    private final TimestampFormatter timestampFormatter = new TimestampFormatter();
    private final SizeInfoFactory sizeInfoFactory = new SizeInfoFactory();
    private final TypeInfoProvider typeInfoProvider = new TypeInfoProvider();
    private final MemoryDatabase memoryDatabase = new MemoryDatabase();
    private volatile ConnectionDelegate connection;
    private volatile SFLogger logger;

    /**
     * @param settings names (in any spelling) and values; a value is a String or, for a stream
     *                 setting, the stream itself
     */
    public ConnectionProperties(Map<String, Object> settings) throws SnowflakeException {
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            if (e.getValue() != null) {
                values.put(normalize(e.getKey()), e.getValue());
            }
        }
        String other = getProperty("other");
        if (!StringHelper.isNullOrEmpty(other)) {
            Hashtable<String, String> pairs;
            try {
                pairs = ClientInfoPopulator.parse(other);
            } catch (Exception e) {
                throw new SnowflakeException("CoreException", "The Other setting could not be read: "
                        + StringHelper.errorMessage(e), e);
            }
            for (Map.Entry<String, String> e : pairs.entrySet()) {
                values.put(normalize(e.getKey()), e.getValue() == null ? "" : e.getValue().trim());
            }
        }
    }

    /** The form a name is stored under. */
    public static String normalize(String name) {
        String n = name.replace(" ", "").toLowerCase();
        return n.startsWith("_persist_") ? n : n.replace("_", "");
    }

    /** The value as text, or null when not set (a stream value is not text: null). */
    @Override
    public String getProperty(String name) {
        Object v = values.get(normalize(name));
        return v instanceof String ? (String) v : null;
    }

    /** Sets a value; null removes it. */
    public void setProperty(String name, String value) {
        if (value == null) {
            values.remove(normalize(name));
        } else {
            values.put(normalize(name), value);
        }
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        return StringHelper.toBoolean(getProperty(name), defaultValue);
    }

    public int getInt(String name, int defaultValue) {
        return StringHelper.parseInt(getProperty(name), defaultValue);
    }

    /** The head of the connection's delegate chain, or null before the Connector registers it. */
    public ConnectionDelegate getConnection() {
        return connection;
    }

    public void setConnection(ConnectionDelegate connection) {
        this.connection = connection;
    }

    /** A number that tells this connection apart from the others of the process in logs. */
    public String getConnectionId() {
        return connectionId;
    }

    /** The connection's logger, or null when it has no Logfile. */
    public SFLogger getLogger() {
        return logger;
    }

    public void setLogger(SFLogger logger) {
        this.logger = logger;
    }

    /** The Verbosity setting, 1 when unset. */
    public int getLogVerbosity() {
        return getInt("verbosity", 1);
    }

    public TimestampFormatter getTimestampFormatter() {
        return timestampFormatter;
    }

    public SizeInfoFactory getSizeInfoFactory() {
        return sizeInfoFactory;
    }

    public TypeInfoProvider getTypeInfoProvider() {
        return typeInfoProvider;
    }

    public MemoryDatabase getMemoryDatabase() {
        return memoryDatabase;
    }

    /** The columns of one table, through the head of the delegate chain. */
    public ResultMetadata getColumns(String catalog, String schema, String table) throws Exception {
        return new ResultMetadata(connection.getColumns(catalog, schema, table, null));
    }

    /** The tables of that name, through the head of the delegate chain. */
    public TableDescriptor[] getTables(String catalog, String schema, String table) throws Exception {
        Table[] tables = connection.getTables(catalog, schema, table, null);
        TableDescriptor[] result = new TableDescriptor[tables.length];
        for (int i = 0; i < tables.length; i++) {
            result[i] = new TableDescriptor(tables[i].catalog, tables[i].schema, tables[i].name, tables[i].type);
        }
        return result;
    }
}
