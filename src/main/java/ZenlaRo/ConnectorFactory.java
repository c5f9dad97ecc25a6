package ZenlaRo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Makes Connectors. Without UseConnectionPooling it keeps none. With it, the connectors made for
 * one settings string form a pool: a closed connection's logged-in session goes back to the pool
 * and the next connection takes it without logging in again; a new member starts from the first
 * member's settings, the values given now replacing those.
 */
public final class ConnectorFactory {
    private static final ConnectorFactory instance = new ConnectorFactory();

    /** Each pool's connectors, in use or idle, by settings string. */
    private final Hashtable<String, ArrayList<Connector>> pools = new Hashtable<>();

    private ConnectorFactory() {
    }

    public static ConnectorFactory getInstance() {
        return instance;
    }

    /**
     * A new connector, or one whose session idles in the pool for these settings. On the way it
     * ends idle sessions older than ConnectionLifeTime (0: no limit) or idle longer than
     * PoolIdleTimeout while the pool holds more than PoolMinSize. With PoolMaxSize in use it waits
     * up to PoolWaitTime seconds for one to come back, then throws.
     */
    public synchronized Connector create(String kind, String settings, Map<String, Object> props) throws SnowflakeException {
        ArrayList<Connector> pool = pools.get(settings);
        if (pool == null) {
            return keep(new Connector(settings, props));
        }
        Connector first = pool.get(0);
        ConnectionProperties p = first.getConnectionProperties();
        int waitTime = p.getInt("poolwaittime", 60);
        long lifetime = p.getInt("connectionlifetime", 0) * 1000L;
        long idleTimeout = p.getInt("poolidletimeout", 60) * 1000L;
        long deadline = System.currentTimeMillis() + waitTime * 1000L;
        while (true) {
            pool = pools.getOrDefault(settings, new ArrayList<>());
            long now = System.currentTimeMillis();
            int inUse = 0;
            for (Connector c : new ArrayList<>(pool)) {
                if (c.idleSince == 0) {
                    inUse++;
                } else if (lifetime > 0 && now - c.created > lifetime
                        || now - c.idleSince > idleTimeout && pool.size() > p.getInt("poolminsize", 1)) {
                    drop(c);
                    try {
                        c.end();
                    } catch (SQLException e) {
                        c.log(2, LogCategory.CONNECTION, "Ending a pooled session: {0}", e.getMessage());
                    }
                } else {
                    c.idleSince = 0;
                    c.reused = true;
                    return c;
                }
            }
            int maxSize = p.getInt("poolmaxsize", 100);
            if (inUse < maxSize) {
                Hashtable<String, Object> merged = first.getOriginalSettings();
                merged.putAll(props);
                return keep(new Connector(settings, merged));
            }
            long left = deadline - now;
            if (left <= 0) {
                throw new SnowflakeException("CoreException", StringHelper.format(
                        "Waited PoolWaitTime ({0} s) for a pooled connection: all PoolMaxSize ({1}) are in use.", waitTime, maxSize));
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SnowflakeException("CoreException", "Interrupted while waiting for a pooled connection.", e);
            }
        }
    }

    /** Adds the connector to the pool of its settings string when it uses pooling. */
    private Connector keep(Connector connector) {
        if (connector.getConnectionProperties().getBooleanProperty("useconnectionpooling", false)) {
            ArrayList<Connector> pool = pools.get(connector.getSettings());
            if (pool == null) {
                pool = new ArrayList<>();
                pools.put(connector.getSettings(), pool);
            }
            pool.add(connector);
        }
        return connector;
    }

    /** The first connector of the pool kept for this settings string, or null when none is kept. */
    public synchronized Connector find(String settings) {
        ArrayList<Connector> pool = settings == null ? null : pools.get(settings);
        return pool == null ? null : pool.get(0);
    }

    /**
     * Takes a pooled connector's logged-in session back into its pool. False, and the connector
     * forgotten, when it is not pooled or has no session: then the caller ends it.
     */
    synchronized boolean release(Connector connector) {
        ArrayList<Connector> pool = pools.get(connector.getSettings());
        boolean kept = pool != null && pool.contains(connector)
                && !StringHelper.isNullOrEmpty(connector.getConnectionProperties().getProperty("_persist_sessiontoken"));
        if (kept) {
            connector.idleSince = System.currentTimeMillis();
        } else {
            drop(connector);
        }
        notifyAll();
        return kept;
    }

    /** Forgets the connector, and its pool once that is empty. */
    private void drop(Connector connector) {
        ArrayList<Connector> pool = pools.get(connector.getSettings());
        if (pool != null && pool.remove(connector) && pool.isEmpty()) {
            pools.remove(connector.getSettings());
        }
    }
}
