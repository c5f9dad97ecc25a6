// Stand-in for the single sign-on services (Okta, AzureAD, PingFederate, a browser sign-in), used by the tests: not the real services.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Okta: POST /okta/api/v1/authn gives a one-time token, GET /okta/app/snowflake/sso/saml with it the
 * SAML form; AzureAD, PingFederate: a form POST of the credentials gives it. The form posts a
 * SAMLResponse to serviceUrl/fed/login. GET /browser redirects to localhost:port with a token.
 */
public final class IdpStandIn {
    /** What Auth accepts once: SAML response id -> user; browser token -> {user, proof key}. */
    static final Map<String, String> ASSERTIONS = new ConcurrentHashMap<>();
    static final Map<String, String[]> BROWSER_TOKENS = new ConcurrentHashMap<>();
    /** The last one started: where the service sends browser sign-ins. */
    static volatile IdpStandIn running;

    private final HttpServer http;
    private final String serviceUrl;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> oneTimeTokens = new ConcurrentHashMap<>();

    private IdpStandIn(String serviceUrl) throws IOException {
        this.serviceUrl = serviceUrl;
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on a free port; its SAML forms post to serviceUrl. */
    public static IdpStandIn start(String serviceUrl) throws IOException {
        IdpStandIn idp = new IdpStandIn(serviceUrl);
        running = idp;
        return idp;
    }

    public IdpStandIn addUser(String user, String password) {
        passwords.put(user.toUpperCase(), password);
        return this;
    }

    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String user;
        if (path.equals("/okta/api/v1/authn")) {
            JsonNode c = SnowflakeStandIn.JSON.readTree(body);
            user = signIn(c.path("username").asText(), c.path("password").asText());
            String token = UUID.randomUUID().toString();
            if (user != null) {
                oneTimeTokens.put(token, user);
            }
            send(ex, user == null ? 401 : 200, "application/json", user == null
                ? "{\"errorCode\":\"E0000004\",\"errorSummary\":\"Authentication failed\"}"
                : "{\"status\":\"SUCCESS\",\"sessionToken\":\"" + token + "\"}");
        } else if (path.equals("/okta/app/snowflake/sso/saml")) {
            user = oneTimeTokens.remove(String.valueOf(q.get("onetimetoken")));
            send(ex, user == null ? 403 : 200, "text/html", user == null ? "<html>Invalid one-time token.</html>" : samlForm(user));
        } else if (path.equals("/azuread") || path.equals("/pingfederate")) {
            Map<String, String> f = form(body);
            user = signIn(f.get("username"), f.get("password"));
            send(ex, user == null ? 401 : 200, "text/html", user == null ? "<html>Sign-in failed: wrong user name or password.</html>" : samlForm(user));
        } else if (path.equals("/browser") && q.get("user") != null) {
            // Unlike a real identity provider, this shows no sign-in page and checks no password.
            // Whatever user the query names is recorded and redirected at once.
            String token = UUID.randomUUID().toString();
            BROWSER_TOKENS.put(token, new String[] { q.get("user").toUpperCase(), q.get("proofKey") });
            ex.getResponseHeaders().set("Location", "http://localhost:" + q.get("port") + "/?token=" + token);
            send(ex, 302, "text/plain", "");
        } else {
            send(ex, 404, "text/plain", "no such endpoint");
        }
    }

    private String signIn(String user, String password) {
        return user != null && password != null && password.equals(passwords.get(user.toUpperCase())) ? user.toUpperCase() : null;
    }

    private String samlForm(String user) {
        // The assertion carries no signature, issuer, audience or validity times, all of which a
        // real identity provider's SAML response includes.
        String id = "_" + UUID.randomUUID();
        ASSERTIONS.put(id, user);
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" + id + "\"><saml:Assertion "
            + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Subject><saml:NameID>" + user
            + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
        return "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + serviceUrl
            + "/fed/login\"><input type=\"hidden\" name=\"SAMLResponse\" value=\""
            + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\"/></form></body></html>";
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
