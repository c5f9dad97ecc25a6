package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one HTTP request: URL, headers, authorization, accepted status codes, and the
 * connection settings read from the parameters (Timeout in seconds, 0 = none, default 60;
 * ProxyServer/ProxyPort/ProxyUser/ProxyPassword; FirewallType SOCKS4/SOCKS5 with
 * FirewallServer/FirewallPort; SSLServerCert, "*" accepting any certificate).
 */
public class HttpRequestBuilder
{
    private static final int[] DEFAULT_ACCEPTED = { 200, 201, 202, 203, 204, 206 };

    private final LoginParameters params;
    private SFLogger logger;
    private String url;
    private String accept;
    private String contentType;
    private String authorization;
    private String authScheme;
    private boolean keepAlive = true;
    private int[] acceptedStatusCodes = DEFAULT_ACCEPTED.clone();
    private final List<String[]> headers = new ArrayList<String[]>();
    private boolean maskSensitiveHeaders;
    private final List<String> sensitiveHeaders = new ArrayList<String>();

    public HttpRequestBuilder(LoginParameters params, SFLogger logger)
    {
        this.params = params == null ? new LoginParameters() : params;
        this.logger = logger;
    }

    public void setLogger(SFLogger logger)
    {
        this.logger = logger;
    }

    public SFLogger getLogger()
    {
        return logger;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setAccept(String accept)
    {
        this.accept = accept;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /**
     * The Authorization header value. A bare scheme name without credentials ("Basic") sends no
     * header; a full value such as Snowflake Token="..." is sent as it is.
     */
    public void setAuthorization(String authorization)
    {
        this.authorization = authorization;
        this.authScheme = null;
    }

    /** "none" sends no Authorization header. */
    public void setAuthScheme(String authScheme)
    {
        this.authScheme = authScheme;
    }

    public void setKeepAlive(boolean keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive()
    {
        return keepAlive;
    }

    /** Adds a header; a header of the same name set before is replaced. */
    public void addHeader(String name, String value)
    {
        for (int i = 0; i < headers.size(); i++)
        {
            if (headers.get(i)[0].equalsIgnoreCase(name))
            {
                headers.remove(i--);
            }
        }
        headers.add(new String[] { name, value });
    }

    /** Every header to send: the added ones, Accept, Content-Type and Authorization. */
    public List<String[]> getHeaders()
    {
        List<String[]> all = new ArrayList<String[]>(headers);
        if (!StringHelper.isNullOrEmpty(accept))
        {
            all.add(new String[] { "Accept", accept });
        }
        if (!StringHelper.isNullOrEmpty(contentType))
        {
            all.add(new String[] { "Content-Type", contentType });
        }
        String auth = getAuthorization();
        if (auth != null)
        {
            all.add(new String[] { "Authorization", auth });
        }
        return all;
    }

    /** The value of the header among getHeaders(), or null. */
    public String getHeader(String name)
    {
        for (String[] h : getHeaders())
        {
            if (h[0].equalsIgnoreCase(name))
            {
                return h[1];
            }
        }
        return null;
    }

    private String getAuthorization()
    {
        if (StringHelper.equalsIgnoreCase(authScheme, "none") || StringHelper.isNullOrEmpty(authorization))
        {
            return null;
        }
        return authorization.trim().indexOf(' ') < 0 ? null : authorization;
    }

    public int[] getAcceptedStatusCodes()
    {
        return acceptedStatusCodes;
    }

    public void setAcceptedStatusCodes(int[] codes)
    {
        this.acceptedStatusCodes = codes;
    }

    public boolean isAccepted(int status)
    {
        for (int c : acceptedStatusCodes)
        {
            if (c == status)
            {
                return true;
            }
        }
        return false;
    }

    public void setMaskSensitiveHeaders(boolean mask)
    {
        this.maskSensitiveHeaders = mask;
    }

    /** Comma-separated header names whose values are masked in the log. */
    public void setSensitiveHeaders(String names)
    {
        sensitiveHeaders.clear();
        for (String n : StringHelper.split(names, true, ","))
        {
            sensitiveHeaders.add(n.toLowerCase());
        }
    }

    /** The header value as it may appear in the log. */
    public String logValue(String name, String value)
    {
        if (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Proxy-Authorization")
            || (maskSensitiveHeaders && sensitiveHeaders.contains(name.toLowerCase())))
        {
            return StringHelper.MASK;
        }
        return value;
    }

    /** A connection setting from the parameters (Timeout, ProxyServer, ...), or null. */
    public String getSetting(String name)
    {
        return params.get(name);
    }

    /** Timeout in milliseconds, 0 = none. */
    public int getTimeoutMillis()
    {
        int seconds = StringHelper.parseInt(params.get("Timeout"), 60);
        return seconds <= 0 ? 0 : seconds * 1000;
    }
}
