package ZenlaRo;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Reads connection strings and hands connection settings on: to the HTTP layer's parameters,
 * and as the client info properties of DatabaseMetaData.
 */
public final class ClientInfoPopulator
{
    /** The connection settings the HTTP layer (HttpRequestBuilder / HttpRequest) honours. */
    private static final String[] HTTP_SETTINGS = { "Timeout", "ProxyServer", "ProxyPort", "ProxyUser",
        "ProxyPassword", "FirewallType", "FirewallServer", "FirewallPort", "SSLServerCert" };

    private ClientInfoPopulator()
    {
    }

    /**
     * Splits "name=value;name='a;b';name=\"x=y\"" into a table of lower-case names and their
     * values as written. A value in single or double quotes may hold ';' and '='; the quotes are
     * removed and a doubled quote inside stands for one. A later name replaces an earlier one.
     */
    public static Hashtable<String, String> parse(String connectionString) throws SnowflakeException
    {
        Hashtable<String, String> result = new Hashtable<String, String>();
        String s = connectionString == null ? "" : connectionString;
        int i = 0;
        int n = s.length();
        while (i < n)
        {
            int eq = s.indexOf('=', i);
            int semi = s.indexOf(';', i);
            if (eq < 0 || (semi >= 0 && semi < eq))
            {
                // A name without a value.
                int end = semi < 0 ? n : semi;
                String name = s.substring(i, end).trim();
                if (!name.isEmpty())
                {
                    result.put(name.toLowerCase(), "");
                }
                i = end + 1;
                continue;
            }
            String name = s.substring(i, eq).trim().toLowerCase();
            int v = eq + 1;
            while (v < n && (s.charAt(v) == ' ' || s.charAt(v) == '\t'))
            {
                v++;
            }
            StringBuilder value = new StringBuilder();
            if (v < n && (s.charAt(v) == '"' || s.charAt(v) == '\''))
            {
                char quote = s.charAt(v);
                int p = v + 1;
                boolean closed = false;
                while (p < n)
                {
                    char ch = s.charAt(p);
                    if (ch == quote)
                    {
                        if (p + 1 < n && s.charAt(p + 1) == quote)
                        {
                            value.append(quote);
                            p += 2;
                            continue;
                        }
                        closed = true;
                        p++;
                        break;
                    }
                    value.append(ch);
                    p++;
                }
                if (!closed)
                {
                    throw new SnowflakeException("CoreException", "Unterminated quoted value of " + name + " in the connection string.");
                }
                int end = s.indexOf(';', p);
                i = end < 0 ? n : end + 1;
            }
            else
            {
                int end = semi < 0 ? n : semi;
                value.append(s, eq + 1, end);
                i = end + 1;
            }
            if (!name.isEmpty())
            {
                result.put(name, value.toString());
            }
        }
        return result;
    }

    /** Copies the HTTP settings (time-out, proxy, firewall, SSLServerCert) that are set. */
    public static void populate(LoginParameters params, ConnectionProperties props)
    {
        for (String name : HTTP_SETTINGS)
        {
            String value = props.getProperty(name);
            if (!StringHelper.isNullOrEmpty(value))
            {
                params.set(name, value);
            }
        }
    }

    /** The client info properties: ApplicationName, ClientUser and ClientHostname. */
    public static ClientInfoProperty[] populate(ConnectionProperties props, String catalog, String schemaPattern, String tableNamePattern)
    {
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            host = "";
        }
        return new ClientInfoProperty[] {
            new ClientInfoProperty("ApplicationName", 255, StringHelper.defaultIfNull(props.getProperty("applicationname"), ""),
                "The name of the application using the connection."),
            new ClientInfoProperty("ClientUser", 255, StringHelper.defaultIfNull(props.getProperty("user"), ""),
                "The name of the user the connection is for."),
            new ClientInfoProperty("ClientHostname", 255, host,
                "The host name of the computer the application runs on."),
        };
    }
}
