/*
 * Runs one HTTP GET or POST over HttpURLConnection, using the URL, headers, timeout, proxy and
 * certificate settings of an HttpRequestBuilder, and turns the outcome into a status code or an
 * exception. execute opens the connection through open and writes the optional body. It reports
 * the status and headers to the listener, then readBody pulls the answer through decode, either to
 * the listener or into the response buffer. The connection, status code and response buffer are
 * shared state: each execute resets them, getResponseText and getStatusCode read them afterwards,
 * and close lets go of the connection.
 */
package ZenlaRo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One HTTP exchange over HttpURLConnection, set up by an HttpRequestBuilder.
 * <p>
 * A body is sent gzip'd when the builder carries "Content-encoding: gzip" (a body the caller
 * already compressed is sent as it is). A gzip answer is decoded. The listener, when set, gets
 * the status, the headers and the body bytes (onTransfer, direction 1); without one the body is
 * kept for getResponseText. A status the builder does not accept becomes a SnowflakeException
 * carrying the status (its code) and the body; 429 and 5xx, a connect failure or a time-out
 * become a RetryableSnowflakeException, whose delay comes from Retry-After.
 */
public class HttpRequest
{
    private final HttpRequestBuilder builder;
    private final boolean detectGzip;
    private byte[] body;
    private HttpListener listener;
    /**
     * Set by execute and read by decode for the Content-Encoding of the answer; close clears it,
     * so close acts at most once for each opened connection.
     */
    private HttpURLConnection connection;
    private int statusCode;
    /**
     * Reused across calls and reset at the start of each execute, so it only ever holds the body
     * of the latest answer.
     */
    private final ByteArrayOutputStream response = new ByteArrayOutputStream();

    public HttpRequest(HttpRequestBuilder builder)
    {
        // Without sniffing, only answers labelled gzip or x-gzip are decoded.
        this(builder, false);
    }

    /**
     * @param detectGzip also decode an answer that starts with the gzip magic bytes when the
     *                   server did not label it (storage endpoints serving gzip'd chunks)
     */
    public HttpRequest(HttpRequestBuilder builder, boolean detectGzip)
    {
        this.builder = builder;
        this.detectGzip = detectGzip;
    }

    public void setBody(byte[] body)
    {
        this.body = body;
    }

    public void setListener(HttpListener listener)
    {
        this.listener = listener;
    }

    public int get() throws SnowflakeException
    {
        return execute("GET");
    }

    public int post() throws SnowflakeException
    {
        return execute("POST");
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    /** The body of the answer when no listener took it, or of a refused answer. */
    public String getResponseText()
    {
        // Always decoded as UTF-8 whatever charset the server named; it is empty when an accepted
        // answer was streamed to the listener or had no body.
        return new String(response.toByteArray(), StandardCharsets.UTF_8);
    }

    public void close()
    {
        if (connection != null)
        {
            // With keep-alive the connection is left open, so HttpURLConnection may reuse the
            // socket for a later request to the same host.
            if (!builder.isKeepAlive())
            {
                connection.disconnect();
            }
            if (listener != null)
            {
                // Reports the last status, which is 0 when the exchange failed before a status
                // line arrived.
                listener.onDisconnected(statusCode, "");
            }
            connection = null;
        }
    }

    private int execute(String method) throws SnowflakeException
    {
        // Both are cleared so that a reused instance never mixes the status or body of an earlier
        // call into this one.
        response.reset();
        statusCode = 0;
        String url = builder.getUrl();
        SFLogger logger = builder.getLogger();
        try
        {
            connection = open(new URL(url));
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            // The same limit applies to connecting and to each read; the builder turns Timeout=30
            // into 30000, and 0 means no limit.
            connection.setConnectTimeout(builder.getTimeoutMillis());
            connection.setReadTimeout(builder.getTimeoutMillis());
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Connection", builder.isKeepAlive() ? "keep-alive" : "close");
            byte[] payload = body;
            // getHeader searches the builder's merged header list, so a Content-encoding given
            // through addHeader decides whether the body is compressed.
            boolean gzipBody = "gzip".equalsIgnoreCase(builder.getHeader("Content-encoding"));
            for (String[] h : builder.getHeaders())
            {
                // When there is no body, Content-encoding is not sent, so a bodiless GET does not
                // claim an encoding it doesn't use.
                if (h[0].equalsIgnoreCase("Content-encoding") && (payload == null || payload.length == 0))
                {
                    continue;
                }
                connection.setRequestProperty(h[0], h[1]);
            }
            // A payload that already starts with the gzip magic 1f 8b is sent as it is, so a body
            // the caller compressed is not wrapped twice.
            if (payload != null && gzipBody && !isGzip(payload))
            {
                payload = gzip(payload);
            }
            if (logger != null)
            {
                logger.log(3, LogCategory.CONNECTION.forName("HTTP"), method + " " + url);
                for (String[] h : builder.getHeaders())
                {
                    // logValue masks Authorization, Proxy-Authorization and any configured
                    // sensitive header, so credentials don't reach the log at level 4.
                    logger.log(4, LogCategory.CONNECTION.forName("HTTP"), "\t" + h[0] + ": " + builder.logValue(h[0], h[1]));
                }
            }
            if (payload != null && payload.length > 0)
            {
                connection.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length equal to the size of the bytes
                // actually written (the compressed size when gzip applied), with no chunking.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(payload);
                }
            }
            // This call sends the request and reads the status line; connect and time-out failures
            // surface here as IOExceptions and are mapped by the catch blocks below.
            statusCode = connection.getResponseCode();
            String reason = connection.getResponseMessage() == null ? "" : connection.getResponseMessage();
            if (listener != null)
            {
                // onConnected fires only once the response has arrived, and the status line is
                // always reported as HTTP/1.1, whatever version the server used.
                listener.onConnected(0, url);
                listener.onStatus("HTTP/1.1", statusCode, reason);
                for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet())
                {
                    // HttpURLConnection files the status line under a null key; skipping it passes
                    // only named headers, each value separately, to the listener.
                    if (e.getKey() != null)
                    {
                        for (String v : e.getValue())
                        {
                            listener.onHeader(e.getKey(), v);
                        }
                    }
                }
            }
            if (logger != null)
            {
                logger.log(3, LogCategory.CONNECTION.forName("HTTP"), "Response " + statusCode + " " + reason + " for " + method + " " + url);
            }
            boolean accepted = builder.isAccepted(statusCode);
            // HttpURLConnection throws from getInputStream for 4xx and 5xx, so those answers are
            // read from the error stream, which may be null when there is no body.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Only an accepted body goes to the listener; a refused body is always buffered so it
            // can go into the exception message. A 404 "Not Found" with body "x" gives "HTTP 404
            // Not Found: x".
            readBody(in, accepted && listener != null);
            if (!accepted)
            {
                String text = getResponseText();
                if (listener != null)
                {
                    listener.onError(statusCode, reason);
                }
                String message = "HTTP " + statusCode + (reason.isEmpty() ? "" : " " + reason)
                    + (text.isEmpty() ? "" : ": " + text);
                // 429 and every 5xx are retryable, with the delay taken from Retry-After; any
                // other refused status, including 3xx codes not in the accepted list, is a plain
                // SnowflakeException.
                if (statusCode == 429 || statusCode >= 500)
                {
                    throw new RetryableSnowflakeException(String.valueOf(statusCode), message,
                        retryAfter(connection.getHeaderField("Retry-After")));
                }
                throw new SnowflakeException(String.valueOf(statusCode), message);
            }
            return statusCode;
        }
        catch (SnowflakeException e)
        {
            // Exceptions raised above for refused statuses pass through unchanged instead of being
            // rewrapped as CoreException by the catch-all below.
            throw e;
        }
        catch (SocketTimeoutException | ConnectException | NoRouteToHostException e)
        {
            // ConnectException and NoRouteToHostException are SocketException subclasses, so this
            // catch must stay above the SocketException one; these failures carry no delay hint
            // (0).
            throw new RetryableSnowflakeException(e instanceof SocketTimeoutException ? "Timeout" : "Connect",
                "Request to " + url + " failed: " + StringHelper.errorMessage(e), 0, e);
        }
        catch (SocketException e)
        {
            // A connection reset by the peer is worth another attempt too.
            throw new RetryableSnowflakeException("Connect", "Request to " + url + " failed: " + StringHelper.errorMessage(e), 0, e);
        }
        catch (Exception e)
        {
            // Anything else, such as a malformed URL, a certificate file that cannot be read or a
            // TLS setup failure, is not retried.
            throw new SnowflakeException("CoreException", "Request to " + url + " failed: " + StringHelper.errorMessage(e), e);
        }
    }

    private HttpURLConnection open(URL url) throws Exception
    {
        // Every path below picks the proxy explicitly, so the JVM's proxy selector is not
        // consulted.
        Proxy proxy = Proxy.NO_PROXY;
        String firewallType = builder.getSetting("FirewallType");
        String proxyServer = builder.getSetting("ProxyServer");
        // SOCKS takes precedence over an HTTP proxy; FirewallType=SOCKS5 with FirewallServer=fw
        // and no FirewallPort connects through fw:1080.
        if (StringHelper.startsWith(firewallType, "SOCKS", true) && !StringHelper.isNullOrEmpty(builder.getSetting("FirewallServer")))
        {
            proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(builder.getSetting("FirewallServer"),
                StringHelper.parseInt(builder.getSetting("FirewallPort"), 1080)));
        }
        else if (!StringHelper.isNullOrEmpty(proxyServer))
        {
            // ProxyServer=p without ProxyPort gives an HTTP proxy at p:80.
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer,
                StringHelper.parseInt(builder.getSetting("ProxyPort"), 80)));
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection(proxy);
        final String proxyUser = builder.getSetting("ProxyUser");
        final String proxyPassword = builder.getSetting("ProxyPassword");
        // Credentials are only supplied for an HTTP proxy; a SOCKS firewall gets none here.
        if (proxy.type() == Proxy.Type.HTTP && !StringHelper.isNullOrEmpty(proxyUser))
        {
            String pair = proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword);
            // The Basic header is sent with the first request, without waiting for a 407; user "u"
            // with no password encodes "u:" as "dTo=". The Authenticator below also answers proxy
            // challenges and returns null for server challenges, so the site never receives the
            // proxy credentials.
            c.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            c.setAuthenticator(new Authenticator()
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return getRequestorType() == RequestorType.PROXY
                        ? new PasswordAuthentication(proxyUser, (proxyPassword == null ? "" : proxyPassword).toCharArray())
                        : null;
                }
            });
        }
        String serverCert = builder.getSetting("SSLServerCert");
        // The certificate setting only affects https URLs; without SSLServerCert the JVM's default
        // trust store and hostname check apply.
        if (c instanceof HttpsURLConnection && !StringHelper.isNullOrEmpty(serverCert))
        {
            HttpsURLConnection https = (HttpsURLConnection) c;
            SSLContext ssl = SSLContext.getInstance("TLS");
            if (serverCert.trim().equals("*"))
            {
                ssl.init(null, new TrustManager[] { new TrustAll() }, new SecureRandom());
                https.setHostnameVerifier(new javax.net.ssl.HostnameVerifier()
                {
                    public boolean verify(String host, javax.net.ssl.SSLSession session)
                    {
                        return true;
                    }
                });
            }
            else
            {
                // Trust is limited to the certificates read by trustOnly, while hostname
                // verification stays at its default.
                ssl.init(null, trustOnly(serverCert), new SecureRandom());
            }
            // The socket factory is set on this connection only, not as the JVM-wide default.
            https.setSSLSocketFactory(ssl.getSocketFactory());
        }
        return c;
    }

    /** Trust managers that accept the certificates of SSLServerCert (PEM text or a file). */
    private static TrustManager[] trustOnly(String serverCert) throws Exception
    {
        String s = serverCert.trim();
        // Text that begins with "-----BEGIN" is parsed as PEM from memory; any other value is
        // taken as a file path.
        InputStream in = s.startsWith("-----BEGIN")
            ? new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII))
            : new FileInputStream(s);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty key store, which must happen before entries can be
        // added.
        store.load(null, null);
        try
        {
            int i = 0;
            // generateCertificates returns every certificate in the input, so a PEM bundle of
            // three yields the aliases cert0, cert1 and cert2 without clashes.
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in))
            {
                store.setCertificateEntry("cert" + (i++), cert);
            }
        }
        finally
        {
            // The input is closed even when certificate parsing fails.
            in.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        return tmf.getTrustManagers();
    }

    private static final class TrustAll implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    /** Reads the (decoded) body to the listener or into the response buffer. */
    private void readBody(InputStream raw, boolean toListener) throws IOException
    {
        // A null error stream means there is no body; the response buffer then stays empty.
        if (raw == null)
        {
            return;
        }
        // Closing the decoded stream also closes the connection's stream beneath it.
        try (InputStream in = decode(raw))
        {
            if (toListener)
            {
                // Direction 1 marks the incoming body; onEndTransfer is skipped if a read throws
                // part-way.
                listener.onStartTransfer(1);
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0)
            {
                if (n == 0)
                {
                    continue;
                }
                if (toListener)
                {
                    listener.onTransfer(1, buf, 0, n);
                }
                else
                {
                    // The buffer grows with the whole body, so a large refused or unlistened
                    // answer is held in memory.
                    response.write(buf, 0, n);
                }
            }
            if (toListener)
            {
                listener.onEndTransfer(1);
            }
        }
    }

    /** Unwraps a gzip answer: labelled gzip, or (detectGzip) starting with the gzip magic. */
    private InputStream decode(InputStream raw) throws IOException
    {
        // A pushback capacity of 2 lets decode inspect the first two bytes and then return them to
        // the stream.
        PushbackInputStream in = new PushbackInputStream(raw, 2);
        byte[] magic = new byte[2];
        int n = 0;
        int b;
        // Bytes are read one at a time because a single read(byte[]) may return just one byte.
        while (n < 2 && (b = in.read()) >= 0)
        {
            magic[n++] = (byte) b;
        }
        if (n > 0)
        {
            // Exactly the bytes read are put back, so the caller sees the stream from its first
            // byte.
            in.unread(magic, 0, n);
        }
        String encoding = connection.getContentEncoding();
        boolean labelled = "gzip".equalsIgnoreCase(encoding) || "x-gzip".equalsIgnoreCase(encoding);
        // An empty body is never wrapped, since GZIPInputStream reads a header on construction and
        // fails on empty input; an unlabelled body needs both magic bytes and detectGzip.
        if (n > 0 && (labelled || (detectGzip && n == 2 && isGzip(magic))))
        {
            return new GZIPInputStream(in);
        }
        return in;
    }

    private static boolean isGzip(byte[] data)
    {
        // Masking with 0xff is needed because Java bytes are signed: 0x8b reads as -117.
        return data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    private static byte[] gzip(byte[] data) throws SnowflakeException
    {
        GzipCompressor gz = new GzipCompressor();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gz.setOutput(out);
        gz.write(data, 0, data.length);
        gz.finish();
        return out.toByteArray();
    }

    /** Retry-After in milliseconds: delta seconds or an HTTP date; 0 when absent. */
    static int retryAfter(String value)
    {
        if (StringHelper.isNullOrEmpty(value))
        {
            return 0;
        }
        // A fallback of -1 tells a non-number apart from a valid "0"; "120" gives 120000.
        int seconds = StringHelper.parseInt(value, -1);
        if (seconds >= 0)
        {
            return seconds * 1000;
        }
        try
        {
            // An HTTP date 30 seconds ahead of the local clock gives about 30000.
            long ms = ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                - System.currentTimeMillis();
            // A date in the past gives 0, and a date further ahead than Integer.MAX_VALUE
            // milliseconds is capped there.
            return (int) Math.max(0, Math.min(ms, Integer.MAX_VALUE));
        }
        catch (Exception e)
        {
            // A value that is neither a number nor an RFC 1123 date means no delay hint.
            return 0;
        }
    }
}
