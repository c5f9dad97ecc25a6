package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.IdpStandIn;
import standin.SnowflakeStandIn;

/** The key pair, OAuth and SSO auth schemes, and the OAuth helper procedures. */
class AuthTest {
    private static SnowflakeStandIn service;
    private static IdpStandIn idp;
    private static String settings;

    @BeforeAll
    static void start() throws Exception {
        service = SnowflakeStandIn.start(0);
        idp = IdpStandIn.start(service.getUrl()).addUser("tester", "idp-secret");
        settings = "jdbc:snowflake:URL=" + service.getUrl() + ";Account=testaccount;Warehouse=WH;Database=TESTDB;Schema=PUBLIC;User=tester";
    }

    @AfterAll
    static void stop() {
        idp.stop();
        service.stop();
    }

    private static String currentUser(String extra, Properties props) throws SQLException {
        try (Connection c = DriverManager.getConnection(settings + ";" + extra, props == null ? new Properties() : props);
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT CURRENT_USER()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void keyPairInEachPemFormat() throws Exception {
        assertEquals("TESTER", currentUser("AuthScheme=PrivateKey;PrivateKeyType=PEMKEY_FILE;PrivateKey=stubs/keys/tester_key.p8", null));
        assertEquals("TESTER", currentUser("AuthScheme=PrivateKey;PrivateKeyType=PEMKEY_FILE;PrivateKey=stubs/keys/tester_key_encrypted.p8;"
                + "PrivateKeyPassword=keypass", null));
        Properties blob = new Properties();
        blob.setProperty("PrivateKey", new String(Files.readAllBytes(Paths.get("stubs/keys/tester_key_rsa.pem"))));
        assertEquals("TESTER", currentUser("AuthScheme=PrivateKey;PrivateKeyType=PEMKEY_BLOB", blob));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Properties other = new Properties();
        other.setProperty("PrivateKey", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----");
        SQLException e = assertThrows(SQLException.class, () -> currentUser("AuthScheme=PrivateKey", other));
        assertTrue(e.getMessage().contains("JWT token is invalid"), e.getMessage());
        e = assertThrows(SQLException.class, () -> currentUser("AuthScheme=PrivateKey;PrivateKeyType=PEMKEY_FILE;"
                + "PrivateKey=stubs/keys/tester_key_encrypted.p8;PrivateKeyPassword=wrong", null));
        assertTrue(e.getMessage().contains("check PrivateKeyPassword"), e.getMessage());
    }

    @Test
    void oauthProceduresGiveTokensThatLogIn() throws Exception {
        String callback = "http://localhost:33333/callback";
        String oauth = "OAuthClientId=standin-client;OAuthClientSecret=standin-client-secret";
        String access;
        String refresh;
        // No token yet: the helpers run without a login, which happens with the token they give
        try (Connection c = DriverManager.getConnection(settings + ";AuthScheme=OAuth;InitiateOAuth=OFF;" + oauth);
             Statement st = c.createStatement(); CallableStatement cs = c.prepareCall("GetOAuthAuthorizationURL")) {
            cs.setString(1, callback);
            cs.setString(2, "");
            cs.setString(3, "xyz");
            String url = single(cs.executeQuery());
            HttpURLConnection browser = (HttpURLConnection) new URL(url).openConnection();
            browser.setInstanceFollowRedirects(false);
            String location = browser.getHeaderField("Location");
            assertTrue(location.startsWith(callback + "?code=") && location.endsWith("&state=xyz"), location);
            String code = location.substring(location.indexOf("code=") + 5, location.indexOf('&'));
            try (ResultSet rs = st.executeQuery("CALL GetOAuthAccessToken('" + code + "', '" + callback + "')")) {
                rs.next();
                access = rs.getString("OAuthAccessToken");
                refresh = rs.getString("OAuthRefreshToken");
            }
            assertEquals("TESTER", single(st.executeQuery("SELECT CURRENT_USER()")));
            assertNotEquals(access, single(st.executeQuery("CALL RefreshOAuthAccessToken('" + refresh + "')")));
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("CALL GetOAuthAccessToken('" + code + "', '" + callback + "')"));
            assertTrue(e.getMessage().contains("invalid_grant"), e.getMessage());
        }
        assertEquals("TESTER", currentUser("AuthScheme=OAuth;OAuthAccessToken=" + access, null));
        assertEquals("TESTER", currentUser("AuthScheme=OAuth;InitiateOAuth=REFRESH;OAuthRefreshToken=" + refresh + ";" + oauth, null));
        SQLException e = assertThrows(SQLException.class, () -> currentUser("AuthScheme=OAuth;OAuthAccessToken=nonsense", null));
        assertTrue(e.getMessage().contains("Invalid OAuth access token"), e.getMessage());
    }

    private static String sso(String scheme, String password, String idpUrl) throws SQLException {
        return currentUser("AuthScheme=" + scheme + ";Password=" + password + ";SSOProperties='SSOLoginURL=" + idpUrl + "'", null);
    }

    @Test
    void ssoSchemesSignInAtTheirProviders() throws Exception {
        assertEquals("TESTER", sso("OKTA", "idp-secret", idp.getUrl() + "/okta"));
        assertEquals("TESTER", sso("AzureAD", "idp-secret", idp.getUrl() + "/azuread"));
        assertEquals("TESTER", sso("PingFederate", "idp-secret", idp.getUrl() + "/pingfederate"));
        String proofKey = UUID.randomUUID().toString();
        HttpURLConnection browser = (HttpURLConnection) new URL(idp.getUrl() + "/browser?user=tester&port=33334&proofKey=" + proofKey).openConnection();
        browser.setInstanceFollowRedirects(false);
        String token = browser.getHeaderField("Location").replaceFirst(".*token=", "");
        assertEquals("TESTER", currentUser("AuthScheme=ExternalBrowser;ProofKey=" + proofKey + ";ExternalToken=" + token, null));

        SQLException e = assertThrows(SQLException.class, () -> sso("OKTA", "wrong", idp.getUrl() + "/okta"));
        assertTrue(e.getMessage().contains("Authentication failed"), e.getMessage());
        IdpStandIn elsewhere = IdpStandIn.start("http://elsewhere.example").addUser("tester", "idp-secret");
        try {
            e = assertThrows(SQLException.class, () -> sso("AzureAD", "idp-secret", elsewhere.getUrl() + "/azuread"));
            assertTrue(e.getMessage().contains("not to the service"), e.getMessage());
        } finally {
            elsewhere.stop();
        }
    }

    private static String single(ResultSet rs) throws SQLException {
        try (ResultSet r = rs) {
            assertTrue(r.next());
            return r.getString(1);
        }
    }
}
