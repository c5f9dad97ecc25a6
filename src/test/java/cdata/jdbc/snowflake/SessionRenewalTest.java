package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ZenlaRo.ConnectionProperties;
import ZenlaRo.CoreConnection;
import standin.SnowflakeStandIn;

/**
 * An expired session token is renewed through /session/token-request (same master
 * token); when the master token has expired too, the driver logs in again (new master token).
 * The request that renewed goes out with the new token. The renewal request's old token stays
 * out of the log.
 */
class SessionRenewalTest {
    @Test
    void renewsTheSessionOrLogsInAgain(@TempDir Path dir) throws Exception {
        SnowflakeStandIn renewing = SnowflakeStandIn.start(0);
        SnowflakeStandIn expiring = SnowflakeStandIn.start(0);
        // After the wait both session tokens (3 s) and the second master token (4 s) have expired.
        renewing.setTokenValidity(3, 3600);
        expiring.setTokenValidity(3, 4);
        Path log = dir.resolve("renew.log");
        try (Connection renewingConn = connect(renewing, ";Logfile=" + log + ";Verbosity=3");
                Connection expiringConn = connect(expiring, "")) {
            String[] before = { token(renewingConn, "session"), token(renewingConn, "master"), token(expiringConn, "master"),
                countAndSession(expiringConn)[1] };
            Thread.sleep(4500);
            assertEquals("3", countAndSession(renewingConn)[0]);
            // run in the new login's session: the stand-in saw the new token
            String[] after = countAndSession(expiringConn);
            assertEquals("3", after[0]);
            assertNotEquals(before[3], after[1]);
            assertNotEquals(before[0], token(renewingConn, "session"));
            assertEquals(before[1], token(renewingConn, "master"));
            assertNotEquals(before[2], token(expiringConn, "master"));
            String text = Files.readString(log);
            assertTrue(text.contains("oldSessionToken"), text);
            assertFalse(text.contains(before[0]), text);
        } finally {
            renewing.stop();
            expiring.stop();
        }
    }

    /** DML on a session that the service dropped logs in again and runs (ArrowEnabledConnection.handleRetry). */
    @Test
    void dmlOnADroppedSessionLogsInAgain() throws Exception {
        SnowflakeStandIn standIn = SnowflakeStandIn.start(0);
        try (Connection c = connect(standIn, ""); Statement st = c.createStatement()) {
            String old = token(c, "session");
            logout(standIn, old);
            assertEquals(1, st.executeUpdate("UPDATE CUSTOMERS SET CITY = CITY WHERE ID = 1"));
            assertNotEquals(old, token(c, "session"));
            // the session is dropped again and the new login is refused: the statement and the batch fail
            logout(standIn, token(c, "session"));
            c.unwrap(CoreConnection.class).getConnectionProperties().setProperty("Password", "wrong");
            assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE CUSTOMERS SET CITY = CITY WHERE ID = 1"));
            st.addBatch("UPDATE CUSTOMERS SET CITY = CITY WHERE ID = 1");
            assertThrows(SQLException.class, st::executeBatch);
        } finally {
            standIn.stop();
        }
    }

    private static void logout(SnowflakeStandIn standIn, String token) throws Exception {
        HttpURLConnection logout = (HttpURLConnection) new URL(standIn.getUrl() + "/session?delete=true").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("Authorization", "Snowflake Token=\"" + token + "\"");
        assertEquals(200, logout.getResponseCode());
    }

    private static Connection connect(SnowflakeStandIn s, String extra) throws Exception {
        return DriverManager.getConnection(StandInFixture.url(s) + ";ConnectOnOpen=true" + extra);
    }

    private static String token(Connection c, String kind) throws Exception {
        ConnectionProperties p = c.unwrap(CoreConnection.class).getConnectionProperties();
        return p.getProperty("_persist_" + kind + "token");
    }

    /** The row count of CUSTOMERS and the stand-in's id of the session that ran the query. */
    private static String[] countAndSession(Connection c) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*), CURRENT_SESSION() FROM CUSTOMERS")) {
            rs.next();
            return new String[] { rs.getString(1), rs.getString(2) };
        }
    }
}
