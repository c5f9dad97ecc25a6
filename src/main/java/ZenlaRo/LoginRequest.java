/*
 * Carries one connection's parameters and named objects into two operations: a login, and SQL runs
 * whose result rows become parameter bags for a collector. The login body is built as nested lists
 * of alternating names and already-escaped values, which QueryExecutor.toJsonObject turns into
 * JSON. The auth scheme picks how credentials are added; key-pair login loads an RSA pair and
 * signs a token, while identity-provider schemes fetch an HTML form and check where it posts.
 * Output rows need createOutputRow before commitOutputRow, and only the latest uncommitted row is
 * held.
 */
package ZenlaRo;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One request context of a connection: its parameters and objects (the "connection" object is
 * the ConnectionProperties), and the operations run with them: the login
 * (execute(LoginResponseHandler, ...)) and SQL queries whose rows go to a collector
 * (execute(SqlQuery, ...)).
 */
public class LoginRequest {
    /**
     * The connection settings: getString falls back to them, and they are the "connection" object.
     */
    private final ConnectionProperties props;
    private final LoginParameters parameters;
    /**
     * Hashtable accepts no null values, so a null props makes the constructor throw when it is
     * stored here.
     */
    private final Hashtable<String, Object> objects = new Hashtable<>();
    private final ResultCollector output;
    /**
     * The row being built between createOutputRow and commitOutputRow; null once committed.
     */
    private LoginParameters outputRow;

    public LoginRequest(ConnectionProperties props, LoginParameters parameters, ResultCollector output) {
        this.props = props;
        this.parameters = parameters;
        this.output = output;
        objects.put("connection", props);
    }

    public LoginParameters getParameters() {
        return parameters;
    }

    /** An empty parameter bag. */
    public LoginParameters newParameters() {
        return ConfigFactory.createParameters();
    }

    /** The named object ("connection": the ConnectionProperties), or null. */
    public Object getObject(String name) {
        return objects.get(name);
    }

    /** The parameter's (first) value, else the connection setting of that name, else null. */
    public String getString(String name) {
        String v = parameters.get(name);
        // A name absent from the parameters, or set there to null, falls through to the connection
        // setting of the same name.
        return v != null ? v : props.getProperty(name);
    }

    public int getParameterCount(String name) {
        return parameters.count(name);
    }

    public String getParameterAt(String name, int index) {
        return parameters.getAt(name, index);
    }

    /** Starts a new output row; commitOutputRow hands it to the request's collector. */
    public LoginParameters createOutputRow() {
        // Any row created but not yet committed is replaced here and never reaches the collector.
        outputRow = ConfigFactory.createParameters();
        return outputRow;
    }

    public void commitOutputRow() throws SnowflakeException {
        // With no row or no collector nothing is delivered, but the row is still cleared below.
        if (outputRow != null && output != null) {
            output.onRow(outputRow);
        }
        outputRow = null;
    }

    /**
     * Logs in with the login parameters (as QueryExecutor.populateLoginParameters fills them):
     * posts /session/v1/login-request and hands the answer to the handler, which gives the
     * collector one response. A refused login is such a response too (success false, code,
     * message); only a failure to get an answer throws.
     */
    public void execute(LoginResponseHandler handler, LoginParameters params, ResponseCollector collector)
            throws SnowflakeException {
        String baseUrl = params.get("url");
        if (StringHelper.isNullOrEmpty(baseUrl)) {
            throw new SnowflakeException("CoreException", "The URL connection property is required.");
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        // encode turns a missing value into an empty one, so an absent database gives
        // "databaseName=" rather than failing; every call gets a fresh requestId.
        String url = baseUrl + "session/v1/login-request?databaseName=" + encode(params.get("database"))
                + "&schemaName=" + encode(params.get("schema")) + "&warehouse=" + encode(params.get("warehouse"))
                + "&roleName=" + encode(params.get("rolename")) + "&requestId=" + UUID.randomUUID();

        // Alternates name and value: ["CLIENT_APP_ID", v1, "CLIENT_APP_VERSION", v2, ...]; a value
        // may itself be such a list, as SESSION_PARAMETERS and CLIENT_ENVIRONMENT are below.
        ArrayList<Object> data = new ArrayList<>();
        addString(data, "CLIENT_APP_ID", params.get("appname"));
        addString(data, "CLIENT_APP_VERSION", params.get("snowflakeversion"));
        addString(data, "ACCOUNT_NAME", params.get("account"));
        addString(data, "LOGIN_NAME", params.get("user"));
        try {
            addCredentials(data, params);
        } catch (SnowflakeException e) {
            // Scheme errors are already SnowflakeExceptions and pass through with their own
            // message; anything else, such as an unreadable key file, is wrapped with code
            // "CoreException".
            throw e;
        } catch (Exception e) {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
        }
        ArrayList<Object> sessionParameters = new ArrayList<>();
        for (Map.Entry<String, String> p : ClientInfoPopulator.parse(params.get("sessionparameters")).entrySet()) {
            // Each parsed session parameter's name is upper-cased before it goes into the body.
            addString(sessionParameters, p.getKey().toUpperCase(), p.getValue());
        }
        data.add("SESSION_PARAMETERS");
        data.add(sessionParameters);
        ArrayList<Object> environment = new ArrayList<>();
        // APPLICATION uses applicationname, or appname when that is empty.
        addString(environment, "APPLICATION", StringHelper.defaultIfEmpty(params.get("applicationname"), params.get("appname")));
        addString(environment, "OS", System.getProperty("os.name"));
        addString(environment, "OS_VERSION", System.getProperty("os.version"));
        addString(environment, "JAVA_VERSION", System.getProperty("java.version"));
        data.add("CLIENT_ENVIRONMENT");
        data.add(environment);
        // The posted body is a single "data" pair wrapping all of the above.
        ArrayList<Object> body = new ArrayList<>();
        body.add("data");
        body.add(data);

        String response;
        try {
            response = QueryExecutor.sendPostRequestWithToken(url, QueryExecutor.toJsonObject(body),
                    "application/json", null, props);
        } catch (SnowflakeException e) {
            throw e;
        } catch (QueryException e) {
            // A QueryException's numeric error code becomes the exception's code as text.
            throw new SnowflakeException(Integer.toString(e.getErrorCode()), e.getMessage(), e);
        } catch (Exception e) {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
        }
        // The handler gets the raw answer text and decides success or refusal; this method only
        // throws when no answer was obtained.
        handler.handle(response, collector);
    }

    /**
     * Runs the "sqltext" parameter as a query and gives each result row to the collector: column
     * name to value as text.
     */
    public void execute(SqlQuery query, LoginParameters params, ResultCollector collector) throws SnowflakeException {
        QueryResult result = null;
        try {
            // If run throws, result stays null and the finally block has nothing to close.
            result = query.run(this, params);
            while (result.next()) {
                LoginParameters row = ConfigFactory.createParameters();
                for (int i = 0; i < result.getColumnCount(); i++) {
                    // set replaces, so two columns whose names differ only in case leave one
                    // entry, under the first spelling, holding the later column's value.
                    row.set(result.getColumn(i).getColumnName(), QueryResult.toText(result.getValue(i)));
                }
                collector.onRow(row);
            }
        } catch (SnowflakeException e) {
            throw e;
        } catch (Exception e) {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
        } finally {
            if (result != null) {
                // Closing in finally frees the result whether the rows were all delivered or a
                // collector call failed.
                result.close();
            }
        }
    }

    /** GetSSOAuthorizationURL: the EXTERNALBROWSER sign-in URL (redirecting to the callback's port) and proof key. */
    static Object[] ssoAuthorization(ConnectionProperties props, String callbackUrl) throws Exception {
        // Sent with the request and returned unless the answer carries its own proofKey.
        String proofKey = UUID.randomUUID().toString();
        String base = props.getProperty("url");
        ArrayList<Object> data = new ArrayList<>();
        addString(data, "ACCOUNT_NAME", props.getProperty("account"));
        addString(data, "LOGIN_NAME", props.getProperty("user"));
        addString(data, "AUTHENTICATOR", "EXTERNALBROWSER");
        addString(data, "BROWSER_MODE_REDIRECT_PORT", Integer.toString(new URL(callbackUrl).getPort()));
        addString(data, "PROOF_KEY", proofKey);
        JsonNode answer = OAuthUtil.JSON.readTree(OAuthUtil.http("POST", (base.endsWith("/") ? base : base + "/")
                + "session/authenticator-request?requestId=" + UUID.randomUUID(), "application/json",
                QueryExecutor.toJsonObject(new ArrayList<Object>(Arrays.asList("data", data))), null));
        // A missing "success" counts as false; a refusal without a code is reported as
        // "CoreException".
        if (!answer.path("success").asBoolean(false)) {
            throw new SnowflakeException(answer.path("code").asText("CoreException"), answer.path("message").asText());
        }
        // Element 0 is the sign-in URL, element 1 the proof key to send later with the external
        // token.
        return new Object[] { answer.path("data").path("ssoUrl").asText(), answer.path("data").path("proofKey").asText(proofKey) };
    }

    /** The AUTHENTICATOR and its credentials for the AuthScheme. */
    private void addCredentials(ArrayList<Object> data, LoginParameters params) throws Exception {
        // An empty scheme means Password; upper-casing with Locale.ROOT keeps letters such as "i"
        // unchanged under any default locale, so the cases below match.
        String scheme = StringHelper.defaultIfEmpty(params.get("authscheme"), "Password").toUpperCase(Locale.ROOT);
        switch (scheme) {
            case "PASSWORD":
                addString(data, "PASSWORD", params.get("password"));
                addString(data, "AUTHENTICATOR", "SNOWFLAKE");
                // The passcode fields are sent only when a passcode is given.
                if (!StringHelper.isNullOrEmpty(params.get("mfapasscode"))) {
                    addString(data, "EXT_AUTHN_DUO_METHOD", "passcode");
                    addString(data, "PASSCODE", params.get("mfapasscode"));
                }
                break;
            case "PRIVATEKEY":
                addString(data, "AUTHENTICATOR", "SNOWFLAKE_JWT");
                addString(data, "TOKEN", keyPairJwt(params));
                break;
            case "OAUTH":
            // Both schemes send an access token obtained beforehand; this method fetches none.
            case "PKCE":
                addString(data, "AUTHENTICATOR", "OAUTH");
                addString(data, "TOKEN", params.get("oauthaccesstoken"));
                break;
            case "EXTERNALBROWSER":
                // Only the external token is checked; the proof key is sent as given, null
                // included.
                if (StringHelper.isNullOrEmpty(params.get("externaltoken"))) {
                    throw new SnowflakeException("CoreException", "ExternalBrowser needs ProofKey and ExternalToken (see GetSSOAuthorizationURL).");
                }
                addString(data, "AUTHENTICATOR", "EXTERNALBROWSER");
                addString(data, "TOKEN", params.get("externaltoken"));
                addString(data, "PROOF_KEY", params.get("proofkey"));
                break;
            case "OKTA":
            case "AZUREAD":
            case "PINGFEDERATE":
                String idp = params.get("ssologinurl");
                if (StringHelper.isNullOrEmpty(idp)) {
                    throw new SnowflakeException("CoreException", "AuthScheme " + scheme + " needs SSOLoginURL in SSOProperties.");
                }
                // For these schemes the identity provider's URL itself is sent as the
                // AUTHENTICATOR.
                addString(data, "AUTHENTICATOR", idp);
                addString(data, "RAW_SAML_RESPONSE", samlResponse(scheme, idp, params));
                break;
            default:
                throw new SnowflakeException("CoreException", "AuthScheme " + scheme + " is not supported.");
        }
    }

    /**
     * Signs in at the identity provider (OKTA: authn, then the SSO URL with the one-time token;
     * AzureAD, PingFederate: a form POST) and returns the HTML form that posts the SAML response,
     * checked to post back to the service.
     */
    private String samlResponse(String scheme, String idp, LoginParameters params) throws Exception {
        String user = params.get("user");
        String password = params.get("password");
        String html;
        if (scheme.equals("OKTA")) {
            // User and password are escaped first, so quotes in either keep the JSON body well
            // formed.
            String authn = QueryExecutor.toJsonObject(new ArrayList<Object>(Arrays.asList("username",
                    QueryExecutor.escapeJsonString(user), "password", QueryExecutor.escapeJsonString(password))));
            JsonNode answer = OAuthUtil.JSON.readTree(OAuthUtil.http("POST", idp + "/api/v1/authn", "application/json", authn, null));
            // The session token is preferred; a missing cookieToken yields null and so the refusal
            // below.
            String token = answer.hasNonNull("sessionToken") ? answer.get("sessionToken").asText() : answer.path("cookieToken").asText(null);
            if (token == null) {
                throw new SnowflakeException("CoreException", "The identity provider refused the sign-in: " + answer.path("errorSummary").asText());
            }
            html = OAuthUtil.http("GET", idp + "/app/snowflake/sso/saml?RelayState=%2Fsome%2Fdeep%2Flink&onetimetoken="
                    + OAuthUtil.enc(token), null, null, null);
        } else {
            // The tenant comes from the connection settings, not from the login parameters.
            html = OAuthUtil.http("POST", idp, "application/x-www-form-urlencoded", "username=" + OAuthUtil.enc(user)
                    + "&password=" + OAuthUtil.enc(password) + "&tenant=" + OAuthUtil.enc(props.getProperty("azuretenant")), null);
        }
        // Finds the first form tag's double-quoted action attribute, in any letter case.
        Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!action.find()) {
            throw new SnowflakeException("CoreException", "The identity provider refused the sign-in: "
                    + html.replaceAll("<[^>]*>", " ").trim());
        }
        // The two hex-escaped characters are turned back into ":" and "/" so the action parses as
        // a URL; its host must equal the url parameter's host, ignoring case, or the response is
        // not returned.
        if (!new URL(action.group(1).replace("&#x3a;", ":").replace("&#x2f;", "/")).getHost()
                .equalsIgnoreCase(new URL(params.get("url")).getHost())) {
            throw new SnowflakeException("CoreException", "The identity provider's answer posts to " + action.group(1)
                    + ", not to the service.");
        }
        return html;
    }

    /** The key-pair login token: an RS256 JWT, iss ACCOUNT.USER.SHA256:fingerprint, sub ACCOUNT.USER. */
    private static String keyPairJwt(LoginParameters params) throws Exception {
        KeyPair keys = loadKeyPair(params.get("privatekey"), params.get("privatekeytype"),
                params.get("privatekeypassword"), params.get("privatekeysubject"));
        // Only the first dotted part of the account is used: "myacct.eu" gives "MYACCT".
        String account = StringHelper.defaultIfNull(params.get("account"), "").split("\\.")[0].toUpperCase(Locale.ROOT);
        // For user "user1" this gives "MYACCT.USER1", used as sub and as the start of iss.
        String subject = account + "." + StringHelper.defaultIfNull(params.get("user"), "").toUpperCase(Locale.ROOT);
        // SHA-256 over the encoded public key, in standard base64 with padding, unlike the
        // URL-safe parts of the token.
        String fingerprint = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(keys.getPublic().getEncoded()));
        // Seconds since the epoch; exp is 3540 seconds later, so the token lasts 59 minutes.
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The signing input is base64url(header) + "." + base64url(claims), both without padding.
        String signed = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"iss\":\"" + subject + ".SHA256:" + fingerprint + "\",\"sub\":\"" + subject
                + "\",\"iat\":" + now + ",\"exp\":" + (now + 3540) + "}").getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        // The signing input holds only base64url characters and a dot, so ASCII encodes it
        // exactly.
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64.encodeToString(signature.sign());
    }

    /**
     * The RSA key pair of PrivateKey: from a PFX or JKS key store (the entry matching
     * PrivateKeySubject), else a PEM PKCS#8, encrypted PKCS#8 or PKCS#1 key. *FILE types (and
     * non-PEM values of other types) name a file; a non-PEM blob is base64.
     */
    static KeyPair loadKeyPair(String key, String type, String password, String subject) throws Exception {
        if (StringHelper.isNullOrEmpty(key)) {
            throw new SnowflakeException("CoreException", "AuthScheme PrivateKey needs the PrivateKey connection property.");
        }
        // No type means PEMKEY_BLOB; the test below only looks at the type's end and the PEM
        // marker.
        type = StringHelper.defaultIfEmpty(type, "PEMKEY_BLOB").toUpperCase(Locale.ROOT);
        boolean pemText = key.contains("-----BEGIN");
        // A type ending in FILE reads a file; a BLOB type takes PEM text as-is or base64-decodes
        // anything else; any other type is read as a file unless the value is PEM text, e.g. type
        // "PEMKEY" with a path reads that file.
        byte[] raw = type.endsWith("FILE") || !pemText && !type.endsWith("BLOB") ? Files.readAllBytes(Paths.get(key))
                : pemText ? key.getBytes(StandardCharsets.US_ASCII) : Base64.getMimeDecoder().decode(key);
        // A null password becomes an empty one, used both to open stores and to decrypt keys.
        char[] pw = StringHelper.defaultIfNull(password, "").toCharArray();
        if (type.startsWith("PFX") || type.startsWith("JKS")) {
            // Types starting "PFX" open a PKCS12 store, those starting "JKS" a JKS store.
            KeyStore store = KeyStore.getInstance(type.startsWith("PFX") ? "PKCS12" : "JKS");
            store.load(new ByteArrayInputStream(raw), pw);
            for (String alias : Collections.list(store.aliases())) {
                Certificate cert = store.getCertificate(alias);
                String name = cert instanceof X509Certificate ? ((X509Certificate) cert).getSubjectX500Principal().getName() : "";
                // The first key entry in the store's alias order wins when the subject is empty or
                // "*"; otherwise its alias or certificate subject name must contain the subject.
                if (store.isKeyEntry(alias) && (StringHelper.isNullOrEmpty(subject) || subject.equals("*")
                        || StringHelper.contains(alias, subject, true) || StringHelper.contains(name, subject, true))) {
                    // The public half comes from the entry's certificate, the private half from
                    // the key under the same password.
                    return new KeyPair(cert.getPublicKey(), (PrivateKey) store.getKey(alias, pw));
                }
            }
            throw new SnowflakeException("CoreException", "No private key for the subject '" + subject + "' in the key store.");
        }
        String pem = new String(raw, StandardCharsets.US_ASCII);
        // Drops every "-----...-----" armor line; the MIME decoder skips the remaining line
        // breaks.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
        PKCS8EncodedKeySpec spec;
        if (pem.contains("ENCRYPTED PRIVATE KEY")) {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            // The algorithm name for the cipher and the password-based key factory is taken from
            // the key's own parameters.
            String algorithm = info.getAlgParameters().toString();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(pw)),
                    info.getAlgParameters());
            try {
                spec = info.getKeySpec(cipher);
            } catch (java.security.spec.InvalidKeySpecException e) {
                // A wrong password shows up as an unreadable key spec, reported as a password
                // problem.
                throw new SnowflakeException("CoreException", "The private key could not be decrypted: check PrivateKeyPassword.", e);
            }
        } else if (pem.contains("RSA PRIVATE KEY")) {
            // PKCS#1: wrapped as PKCS#8 (version 0, rsaEncryption, the key as an octet string)
            byte[] algorithmId = { 0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };
            // der supplies the tag and length for the octet string around the PKCS#1 bytes and for
            // the outer sequence.
            spec = new PKCS8EncodedKeySpec(der(0x30, concat(algorithmId, der(0x04, der))));
        } else {
            spec = new PKCS8EncodedKeySpec(der);
        }
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // The cast needs a CRT key; the public key is rebuilt from its modulus and public
        // exponent, so no certificate is needed.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) factory.generatePrivate(spec);
        return new KeyPair(factory.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())),
                privateKey);
    }

    private static byte[] der(int tag, byte[] content) {
        int n = content.length;
        // Short form below 128 bytes, 0x81 plus one byte below 256, otherwise 0x82 plus two bytes:
        // 300 bytes gives 0x82 0x01 0x2C; contents past 65535 bytes do not fit this form.
        byte[] length = n < 128 ? new byte[] { (byte) n } : n < 256 ? new byte[] { (byte) 0x81, (byte) n }
                : new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n };
        return concat(concat(new byte[] { (byte) tag }, length), content);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a into a longer array, then b after it.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void addString(ArrayList<Object> list, String name, String value) {
        // Keeps the name/value alternation; the value is JSON-escaped so the list serializes as
        // ready text.
        list.add(name);
        list.add(QueryExecutor.escapeJsonString(value));
    }

    private static String encode(String value) {
        // Form encoding as UTF-8, spaces becoming "+"; a null value is sent empty.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
