/*
 * Checks HttpExecutor against a local HttpServer on the loopback address with three paths. A 503
 * must raise a retryable error whose delay comes from Retry-After, and a 404 a non-retryable one;
 * both keep the response body. A refused connection must be retryable. A gzip Content-encoding
 * header must make the request body go out compressed, and a gzip'd answer must come back decoded.
 */
package ZenlaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpErrorMappingTest
{
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void start() throws IOException
    {
        // Port 0 lets the system choose a free port, and base is built from the actual address
        // once the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/busy", ex -> {
            // The header gives 2 seconds, which the 503 test expects as a retry delay of 2000.
            ex.getResponseHeaders().add("Retry-After", "2");
            answer(ex, 503, "{\"message\":\"try later\"}", false);
        });
        server.createContext("/missing", ex -> answer(ex, 404, "{\"message\":\"no such thing\"}", false));
        // Echoes the request body, decoded from gzip when it came gzip'd, as a gzip'd answer.
        server.createContext("/echo", ex -> {
            byte[] body = readAll(ex.getRequestBody());
            String enc = ex.getRequestHeaders().getFirst("Content-encoding");
            // The "plain:" prefix marks an uncompressed request, so the tests can tell which way
            // the body arrived.
            String text = "gzip".equalsIgnoreCase(enc)
                ? new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body))), StandardCharsets.UTF_8)
                : "plain:" + new String(body, StandardCharsets.UTF_8);
            answer(ex, 200, text, true);
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /**
     * Compression happens before sendResponseHeaders, because that call fixes the declared length
     * and the headers.
     */
    private static void answer(HttpExchange ex, int status, String text, boolean gzip) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (gzip)
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer before the buffer is read out.
            try (GZIPOutputStream gz = new GZIPOutputStream(buf))
            {
                gz.write(bytes);
            }
            bytes = buf.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Setting gzipBody only adds the header; the echo test expects HttpExecutor to compress the
     * body because of it.
     */
    private static HttpRequest request(String path, boolean gzipBody)
    {
        HttpRequestBuilder b = new HttpRequestBuilder(new LoginParameters(), null);
        b.setUrl(base + path);
        b.setAccept("application/json");
        b.setContentType("application/json");
        if (gzipBody)
        {
            b.addHeader("Content-encoding", "gzip");
        }
        HttpRequest r = new HttpRequest(b);
        r.setBody("{\"sqlText\":\"select 1\"}".getBytes(StandardCharsets.UTF_8));
        return r;
    }

    @Test
    void serverErrorIsRetryableAndKeepsTheBody()
    {
        HttpExecutor exec = new HttpExecutor();
        RetryableSnowflakeException e = assertThrows(RetryableSnowflakeException.class, () -> exec.post(request("/busy", false)));
        assertEquals("503", e.getErrorCode());
        assertEquals(2000, e.getRetryDelay());
        assertTrue(e.getMessage().contains("try later"));
        // The executor keeps the error body as its last response, even though the call threw.
        assertEquals("{\"message\":\"try later\"}", exec.getLastResponse());
    }

    @Test
    void clientErrorIsNotRetryableAndKeepsTheBody()
    {
        HttpExecutor exec = new HttpExecutor();
        SnowflakeException e = assertThrows(SnowflakeException.class, () -> exec.get(request("/missing", false)));
        assertFalse(e instanceof RetryableSnowflakeException);
        assertEquals("404", e.getErrorCode());
        assertTrue(e.getMessage().contains("no such thing"));
        assertEquals("{\"message\":\"no such thing\"}", exec.getLastResponse());
    }

    @Test
    void connectFailureIsRetryable() throws IOException
    {
        // A socket is bound to get a free port and then closed, so nothing listens there when the
        // executor connects.
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = s.getLocalPort();
        }
        HttpRequestBuilder b = new HttpRequestBuilder(new LoginParameters(), null);
        b.setUrl("http://127.0.0.1:" + port + "/none");
        assertThrows(RetryableSnowflakeException.class, () -> new HttpExecutor().get(new HttpRequest(b)));
    }

    @Test
    void gzipBodiesGoOutAndGzipAnswersAreDecoded() throws Exception
    {
        // The server gets gzip data, decodes it and sends it back gzip'd, so equality with the
        // original JSON shows both directions worked.
        assertEquals("{\"sqlText\":\"select 1\"}", new HttpExecutor().post(request("/echo", true)));
        // Without the header, the body goes out plain, and the answer, still gzip'd, must come
        // back decoded with the prefix.
        assertEquals("plain:{\"sqlText\":\"select 1\"}", new HttpExecutor().post(request("/echo", false)));
    }
}
