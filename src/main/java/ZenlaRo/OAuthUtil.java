/*
 * Handles OAuth for a connection. applySettings copies the OAuth properties into login parameters.
 * Unless InitiateOAuth is OFF, it first exchanges a verifier or uses a refresh token to obtain an
 * access token. getAccessToken and refreshAccessToken both post a form to the token endpoint
 * through token. That method writes the new tokens, expiry and timestamp back into the connection
 * properties. applySettings later reads the expiry and timestamp to decide when to refresh, so the
 * properties object is the state these calls share.
 */
package ZenlaRo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * OAuth for the connection: copies its settings into login parameters, builds the authorization
 * URL and gets or refreshes access tokens at the token endpoint (by default the service's own
 * /oauth/authorize and /oauth/token-request).
 */
public final class OAuthUtil {
    /** The mode of a connection that takes its OAuth settings from its own properties. */
    public static final int DEFAULT_MODE = 0;
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] SETTINGS = { "oauthclientid", "oauthclientsecret", "oauthaccesstoken",
        "oauthrefreshtoken", "callbackurl", "oauthverifier", "scope", "initiateoauth" };

    private OAuthUtil() {
    }

    /**
     * Copies the OAuth settings into params. Unless InitiateOAuth is OFF, a verifier is exchanged
     * for a missing access token, or a missing or expired one is refreshed.
     */
    public static void applySettings(ConnectionProperties props, LoginParameters params, String callbackUrl,
            String state, int mode) throws Exception {
        // Empty or missing settings are not copied, so params never receives blank OAuth values.
        for (String name : SETTINGS) {
            if (!StringHelper.isNullOrEmpty(props.getProperty(name))) {
                params.set(name, props.getProperty(name));
            }
        }
        // A missing InitiateOAuth counts as OFF: the settings are copied as they are and no token
        // call is made.
        String initiate = StringHelper.defaultIfEmpty(props.getProperty("initiateoauth"), "OFF");
        if (StringHelper.equalsIgnoreCase(initiate, "OFF")) {
            return;
        }
        String access = props.getProperty("oauthaccesstoken");
        long issued = StringHelper.parseLong(props.getProperty("oauthtokentimestamp"), 0L);
        long expiresIn = StringHelper.parseLong(props.getProperty("oauthexpiresin"), 0L);
        // expires_in is in seconds and the timestamp in milliseconds. For issued = 1,000,000 and
        // expiresIn = 3600, the token counts as expired after 4,600,000 ms. If either value is
        // zero or missing, the token never counts as expired.
        boolean expired = issued > 0 && expiresIn > 0 && System.currentTimeMillis() > issued + expiresIn * 1000L;
        // Precedence runs as follows. A verifier wins only when there is no access token.
        // Otherwise a refresh token is used when the access token is missing or expired. With
        // neither available, a missing access token is an error.
        if (StringHelper.isNullOrEmpty(access) && !StringHelper.isNullOrEmpty(props.getProperty("oauthverifier"))) {
            getAccessToken(props, props.getProperty("oauthverifier"), StringHelper.defaultIfEmpty(callbackUrl, props.getProperty("callbackurl")));
        } else if ((StringHelper.isNullOrEmpty(access) || expired) && !StringHelper.isNullOrEmpty(props.getProperty("oauthrefreshtoken"))) {
            refreshAccessToken(props, props.getProperty("oauthrefreshtoken"));
        } else if (StringHelper.isNullOrEmpty(access)) {
            throw new SnowflakeException("CoreException", "No OAuth access token: set OAuthAccessToken, OAuthVerifier or "
                    + "OAuthRefreshToken (GetOAuthAuthorizationURL and GetOAuthAccessToken give them).");
        }
        // Read again from props because token stores the new access token there.
        params.set("oauthaccesstoken", props.getProperty("oauthaccesstoken"));
    }

    /** The URL where the user grants access; it redirects to callbackUrl with the code and state. */
    public static String getAuthorizationUrl(ConnectionProperties props, String callbackUrl, String scope, String state) {
        String url = StringHelper.defaultIfEmpty(props.getProperty("oauthauthorizationurl"), serviceUrl(props, "oauth/authorize"));
        // The query parameters are appended with "&" when the configured URL already carries a
        // query string.
        return url + (url.contains("?") ? "&" : "?") + "response_type=code&client_id=" + enc(props.getProperty("oauthclientid"))
                + "&redirect_uri=" + enc(callbackUrl) + (StringHelper.isNullOrEmpty(scope) ? "" : "&scope=" + enc(scope))
                + (StringHelper.isNullOrEmpty(state) ? "" : "&state=" + enc(state));
    }

    /** Exchanges the authorization code; returns the token answer and keeps its tokens in props. */
    public static JsonNode getAccessToken(ConnectionProperties props, String verifier, String callbackUrl) throws Exception {
        String form = "grant_type=authorization_code&code=" + enc(verifier) + "&redirect_uri=" + enc(callbackUrl);
        if (!StringHelper.isNullOrEmpty(props.getProperty("pkceverifier"))) {
            form += "&code_verifier=" + enc(props.getProperty("pkceverifier"));
        }
        return token(props, form);
    }

    public static JsonNode refreshAccessToken(ConnectionProperties props, String refreshToken) throws Exception {
        return token(props, "grant_type=refresh_token&refresh_token=" + enc(refreshToken));
    }

    private static JsonNode token(ConnectionProperties props, String form) throws Exception {
        // The client id and secret are URL-encoded before being Base64-encoded for the HTTP Basic
        // header.
        String client = enc(props.getProperty("oauthclientid")) + ":" + enc(props.getProperty("oauthclientsecret"));
        String url = StringHelper.defaultIfEmpty(props.getProperty("oauthaccesstokenurl"), serviceUrl(props, "oauth/token-request"));
        JsonNode answer = JSON.readTree(http("POST", url, "application/x-www-form-urlencoded", form,
                "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8))));
        // An answer without access_token fails, and the service's error and error_description go
        // into the message. The stored tokens are left unchanged.
        if (!answer.hasNonNull("access_token")) {
            throw new SnowflakeException("CoreException", "OAuth token request failed: "
                    + answer.path("error").asText() + " " + answer.path("error_description").asText());
        }
        props.setProperty("oauthaccesstoken", answer.get("access_token").asText());
        // The old refresh token is kept when the answer does not include a new one.
        if (answer.hasNonNull("refresh_token")) {
            props.setProperty("oauthrefreshtoken", answer.get("refresh_token").asText());
        }
        // A missing expires_in is stored as the empty text that path().asText() returns.
        props.setProperty("oauthexpiresin", answer.path("expires_in").asText());
        props.setProperty("oauthtokentimestamp", StringHelper.longToString(System.currentTimeMillis()));
        return answer;
    }

    private static String serviceUrl(ConnectionProperties props, String path) {
        String base = props.getProperty("url");
        return (base.endsWith("/") ? base : base + "/") + path;
    }

    static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** One plain HTTP exchange with a sign-in service; the body of the answer, whatever its status. */
    static String http(String method, String url, String contentType, String body, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed; a 3xx answer returns its Location header instead of a body.
        c.setInstanceFollowRedirects(false);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        if (status / 100 == 3) {
            return c.getHeaderField("Location");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 4xx and 5xx answers are read from the error stream, which can be null, so the body may
        // be empty.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                in.transferTo(bytes);
            }
        } finally {
            c.disconnect();
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
