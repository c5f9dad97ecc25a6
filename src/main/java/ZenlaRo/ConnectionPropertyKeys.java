package ZenlaRo;

/**
 * Names of connection settings copied as they are into the login parameters: those the HTTP layer
 * honours (timeout, proxy, firewall, server certificate).
 */
public final class ConnectionPropertyKeys {
    public static final String[] LOGIN_KEYS = {
        "timeout", "proxyserver", "proxyport", "proxyuser", "proxypassword",
        "firewalltype", "firewallserver", "firewallport", "sslservercert"
    };

    private ConnectionPropertyKeys() {
    }
}
