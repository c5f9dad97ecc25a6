// Stand-in for the Snowflake service, used by the tests and the README example: not the real service.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users of users.properties and how they sign in: password (with an MFA passcode where set),
 * key pair (a JWT signed with the user's RSA key, checked with the registered public key) and
 * OAuth (an access token issued by the stand-in's own /oauth endpoints).
 */
final class Auth {
    /** A failed sign-in: the service's code and message. */
    static final class Refused extends Exception {
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An OAuth grant: the code or token, its user, client, expiry and PKCE challenge. */
    private static final class Grant {
        String user, client, redirectUri, challenge, challengeMethod;
        long expires;
    }

    private final Properties users;
    private final Path baseDir;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    Auth(Properties users, Path baseDir) {
        this.users = users;
        this.baseDir = baseDir;
    }

    String setting(String name) {
        for (String k : users.stringPropertyNames()) {
            if (k.equalsIgnoreCase(name)) {
                return users.getProperty(k);
            }
        }
        return null;
    }

    /** The signed-in user (upper case) of a login-request's data, or Refused. */
    String login(JsonNode d) throws Refused {
        String authenticator = text(d, "AUTHENTICATOR");
        String user = text(d, "LOGIN_NAME");
        String kind = authenticator == null ? "SNOWFLAKE" : authenticator.toUpperCase(Locale.ROOT);
        switch (kind) {
            case "SNOWFLAKE":
                return password(d, user);
            case "SNOWFLAKE_JWT":
                return keyPair(d, user);
            case "OAUTH":
                return oauth(d, user);
            case "EXTERNALBROWSER":
                return browser(d, user);
            default:
                if (kind.startsWith("HTTP") && text(d, "RAW_SAML_RESPONSE") != null) {
                    return saml(d, user);
                }
                throw new Refused("390101", "Authenticator '" + authenticator + "' is not supported by this account.");
        }
    }

    private String password(JsonNode d, String user) throws Refused {
        String known = user == null ? null : setting(user + ".password");
        String given = text(d, "PASSWORD");
        String passcode = user == null ? null : setting(user + ".passcode");
        String givenPasscode = text(d, "PASSCODE");
        if (known == null || !known.equals(given)) {
            throw new Refused("390100", "Incorrect username or password was specified.");
        }
        // Without a passcode the real service sends a Duo push and waits for approval, but this
        // stub refuses at once, so tests must send PASSCODE for any user that has a passcode set.
        if (passcode != null && !passcode.equals(givenPasscode)) {
            throw new Refused("394508", givenPasscode == null
                ? "Failed to authenticate: MFA with Duo failed. A passcode is required for this user."
                : "Failed to authenticate: MFA with Duo failed. Invalid passcode.");
        }
        return user.toUpperCase(Locale.ROOT);
    }

    /** SNOWFLAKE_JWT: data.TOKEN is an RS256 JWT, iss ACCOUNT.USER.SHA256:fingerprint, sub ACCOUNT.USER. */
    private String keyPair(JsonNode d, String user) throws Refused {
        String token = text(d, "TOKEN");
        String account = text(d, "ACCOUNT_NAME");
        Refused invalid = new Refused("390144", "JWT token is invalid.");
        if (token == null || user == null) {
            throw invalid;
        }
        PublicKey key = publicKey(user);
        if (key == null) {
            throw new Refused("394304", "Public key is not registered for the user " + user.toUpperCase(Locale.ROOT) + ".");
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw invalid;
        }
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            JsonNode header = SnowflakeStandIn.JSON.readTree(b64.decode(parts[0]));
            JsonNode claims = SnowflakeStandIn.JSON.readTree(b64.decode(parts[1]));
            if (!"RS256".equals(text(header, "alg"))) {
                throw invalid;
            }
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(b64.decode(parts[2]))) {
                throw invalid;
            }
            String subject = (account == null ? "" : account.split("\\.")[0].toUpperCase(Locale.ROOT)) + "." + user.toUpperCase(Locale.ROOT);
            String fingerprint = "SHA256:" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
            long now = System.currentTimeMillis() / 1000;
            if (!subject.equalsIgnoreCase(text(claims, "sub"))
                    || !(subject + "." + fingerprint).equalsIgnoreCase(text(claims, "iss"))) {
                throw invalid;
            }
            if (claims.path("exp").asLong(0) < now || claims.path("iat").asLong(0) > now + 60) {
                throw new Refused("390144", "JWT token is invalid. It has expired or is not yet valid.");
            }
        } catch (Refused r) {
            throw r;
        } catch (Exception e) {
            throw invalid;
        }
        return user.toUpperCase(Locale.ROOT);
    }

    private PublicKey publicKey(String user) {
        String v = setting(user + ".publickey");
        if (v == null) {
            return null;
        }
        try {
            String pem = v.trim().endsWith(".pub") || v.trim().endsWith(".pem")
                ? new String(Files.readAllBytes(baseDir.resolve(v.trim())), StandardCharsets.US_ASCII) : v;
            String b64 = pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
        } catch (Exception e) {
            return null;
        }
    }

    /** OAUTH: data.TOKEN is an access token that /oauth/token-request issued. */
    private String oauth(JsonNode d, String user) throws Refused {
        String token = text(d, "TOKEN");
        Grant g = token == null ? null : accessTokens.get(token);
        if (g == null) {
            throw new Refused("390303", "Invalid OAuth access token.");
        }
        if (System.currentTimeMillis() > g.expires) {
            throw new Refused("390318", "OAuth access token expired. [" + token.substring(0, Math.min(8, token.length())) + "...]");
        }
        if (user != null && !user.isEmpty() && !user.equalsIgnoreCase(g.user)) {
            throw new Refused("390309", "The user you were trying to authenticate as differs from the user tied to the access token.");
        }
        return g.user.toUpperCase(Locale.ROOT);
    }

    /** A URL authenticator (OKTA, AzureAD, PingFederate): RAW_SAML_RESPONSE holds a SAML response IdpStandIn issued. */
    private String saml(JsonNode d, String user) throws Refused {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"")
            .matcher(text(d, "RAW_SAML_RESPONSE"));
        String id = null;
        if (m.find()) {
            java.util.regex.Matcher i = java.util.regex.Pattern.compile(" ID=\"([^\"]*)\"")
                .matcher(new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8));
            id = i.find() ? i.group(1) : null;
        }
        // Only the response ID is read and looked up, and no XML signature is checked; the real
        // service validates the identity provider's signature on the SAML response.
        String signedIn = id == null ? null : IdpStandIn.ASSERTIONS.remove(id);
        if (signedIn == null) {
            throw new Refused("390190", "The SAML response is invalid or has been used.");
        }
        return sameUser(signedIn, user);
    }

    /** EXTERNALBROWSER: TOKEN is a browser token IdpStandIn issued for PROOF_KEY. */
    private String browser(JsonNode d, String user) throws Refused {
        String[] t = text(d, "TOKEN") == null ? null : IdpStandIn.BROWSER_TOKENS.remove(text(d, "TOKEN"));
        if (t == null || t[1] == null || !t[1].equals(text(d, "PROOF_KEY"))) {
            throw new Refused("390195", "The provided ID Token is invalid.");
        }
        return sameUser(t[0], user);
    }

    private String sameUser(String signedIn, String user) throws Refused {
        if (setting(signedIn + ".password") == null && setting(signedIn + ".publickey") == null) {
            throw new Refused("390100", "User " + signedIn + " does not exist.");
        }
        if (user != null && !user.isEmpty() && !user.equalsIgnoreCase(signedIn)) {
            throw new Refused("390191", "The user you were trying to authenticate as differs from the user signed in at the identity provider.");
        }
        return signedIn.toUpperCase(Locale.ROOT);
    }

    /**
     * The whole answer to POST /session/authenticator-request: for AUTHENTICATOR EXTERNALBROWSER,
     * data.ssoUrl (the running IdpStandIn's browser sign-in, redirecting to
     * BROWSER_MODE_REDIRECT_PORT) and data.proofKey.
     */
    ObjectNode authenticatorRequest(JsonNode body) {
        JsonNode d = Session.field(body, "data");
        IdpStandIn idp = IdpStandIn.running;
        ObjectNode n = JsonNodeFactory.instance.objectNode();
        boolean ok = "EXTERNALBROWSER".equalsIgnoreCase(text(d, "AUTHENTICATOR")) && idp != null;
        n.put("success", ok);
        n.put("code", ok ? null : "390101");
        n.put("message", ok ? null : "Authenticator '" + text(d, "AUTHENTICATOR") + "' is not supported by this account.");
        if (ok) {
            String proofKey = text(d, "PROOF_KEY") != null ? text(d, "PROOF_KEY") : UUID.randomUUID().toString();
            n.putObject("data").put("proofKey", proofKey).put("ssoUrl", idp.getUrl() + "/browser?user="
                + urlEncode(String.valueOf(text(d, "LOGIN_NAME"))) + "&port=" + text(d, "BROWSER_MODE_REDIRECT_PORT")
                + "&proofKey=" + urlEncode(proofKey));
        }
        return n;
    }

    // ---------------------------------------------------------------- /oauth endpoints

    /**
     * GET /oauth/authorize: signs in the client's user (or login_hint) at once and answers the
     * redirect to redirect_uri with code and state; null location with the error otherwise.
     */
    String authorize(Map<String, String> q) throws Refused {
        String client = q.get("client_id");
        if (client == null || setting("oauth." + client + ".secret") == null) {
            throw new Refused("invalid_client", "Unknown client_id " + client);
        }
        if (!"code".equals(q.get("response_type")) || q.get("redirect_uri") == null) {
            throw new Refused("invalid_request", "response_type=code and redirect_uri are required");
        }
        Grant g = new Grant();
        g.client = client;
        g.user = q.getOrDefault("login_hint", setting("oauth." + client + ".user"));
        if (g.user == null || setting(g.user + ".password") == null && setting(g.user + ".publickey") == null) {
            throw new Refused("invalid_request", "Unknown user " + g.user);
        }
        g.redirectUri = q.get("redirect_uri");
        g.challenge = q.get("code_challenge");
        g.challengeMethod = q.getOrDefault("code_challenge_method", "plain");
        g.expires = System.currentTimeMillis() + 600_000L;
        String code = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        codes.put(code, g);
        String sep = g.redirectUri.contains("?") ? "&" : "?";
        return g.redirectUri + sep + "code=" + code + (q.get("state") == null ? "" : "&state=" + urlEncode(q.get("state")));
    }

    /** POST /oauth/token-request (form): grant_type authorization_code or refresh_token. */
    ObjectNode token(Map<String, String> form, String basicAuth) throws Refused {
        String client = form.get("client_id");
        String secret = form.get("client_secret");
        if (basicAuth != null && basicAuth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(basicAuth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            client = java.net.URLDecoder.decode(pair.substring(0, colon), StandardCharsets.UTF_8);
            secret = java.net.URLDecoder.decode(pair.substring(colon + 1), StandardCharsets.UTF_8);
        }
        String known = client == null ? null : setting("oauth." + client + ".secret");
        if (known == null || !known.equals(secret)) {
            throw new Refused("invalid_client", "Client authentication failed.");
        }
        Grant g;
        String type = form.get("grant_type");
        if ("authorization_code".equals(type)) {
            g = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (g == null || !g.client.equals(client) || System.currentTimeMillis() > g.expires
                    || (form.get("redirect_uri") != null && !form.get("redirect_uri").equals(g.redirectUri))) {
                throw new Refused("invalid_grant", "The authorization code is invalid or expired.");
            }
            if (g.challenge != null && !g.challenge.equals(challengeOf(form.get("code_verifier"), g.challengeMethod))) {
                throw new Refused("invalid_grant", "The code_verifier does not match the code_challenge.");
            }
        } else if ("refresh_token".equals(type)) {
            // Refresh tokens here never expire and can be used any number of times, even though
            // the response advertises refresh_token_expires_in; the real service rejects a refresh
            // token once its validity ends.
            g = form.get("refresh_token") == null ? null : refreshTokens.get(form.get("refresh_token"));
            if (g == null || !g.client.equals(client)) {
                throw new Refused("invalid_grant", "The refresh token is invalid.");
            }
        } else {
            throw new Refused("unsupported_grant_type", "grant_type " + type + " is not supported.");
        }
        Grant access = new Grant();
        access.user = g.user;
        access.client = client;
        access.expires = System.currentTimeMillis() + 600 * 1000L;
        String accessToken = "ver:1-hint:oauth-" + UUID.randomUUID();
        accessTokens.put(accessToken, access);
        ObjectNode n = JsonNodeFactory.instance.objectNode();
        n.put("access_token", accessToken);
        n.put("token_type", "Bearer");
        n.put("expires_in", 600);
        if ("authorization_code".equals(type)) {
            String refresh = "ver:1-hint:refresh-" + UUID.randomUUID();
            refreshTokens.put(refresh, access);
            n.put("refresh_token", refresh);
            n.put("refresh_token_expires_in", 7776000);
        }
        n.put("username", g.user.toUpperCase(Locale.ROOT));
        // The scope is a fixed string whatever the client asked for, while the real service
        // reports the role that was actually granted.
        n.put("scope", "refresh_token session:role:PUBLIC");
        return n;
    }

    private static String challengeOf(String verifier, String method) {
        if (verifier == null) {
            return null;
        }
        if (!"S256".equalsIgnoreCase(method)) {
            return verifier;
        }
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String urlEncode(String v) {
        return java.net.URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private static String text(JsonNode node, String name) {
        JsonNode v = Session.field(node, name);
        return v == null || v.isNull() ? null : v.asText();
    }
}
