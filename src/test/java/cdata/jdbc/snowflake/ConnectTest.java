package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The driver's URLs, connecting through DriverManager to the stand-in, and the driver's facts. */
class ConnectTest extends StandInFixture {
    private static String settings;

    @BeforeAll
    static void start() {
        settings = "URL=" + standIn.getUrl() + ";Account=testaccount;Warehouse=WH;Database=TESTDB;Schema=PUBLIC";
    }

    @Test
    void connectsWithPasswordAndPasscode() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:snowflake:" + settings + ";User=tester;Password=secret")) {
            assertTrue(c.isValid(10));
            assertEquals("TESTDB", c.getCatalog());
            assertEquals("PUBLIC", c.getSchema());
            assertFalse(c.isReadOnly());
            c.close();
            assertTrue(c.isClosed());
            assertFalse(c.isValid(10));
        }
        Properties props = new Properties();
        props.setProperty("User", "mfauser");
        props.setProperty("Password", "secret");
        props.setProperty("MFA Passcode", "123456");
        props.setProperty("Connect_On_Open", "true");
        try (Connection c = DriverManager.getConnection("jdbc:cdata:snowflake:" + settings, props)) {
            assertTrue(c.isValid(10));
        }
    }

    @Test
    void wrongPasswordGivesTheServiceMessage() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:snowflake:" + settings + ";User=tester;Password=wrong")) {
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().execute("SELECT 1"));
            assertTrue(e.getMessage().contains("Incorrect username or password"), e.getMessage());
            assertEquals(390100, e.getErrorCode());
            assertFalse(c.isValid(10));
        }
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:snowflake:" + settings + ";User=mfauser;Password=secret;MFAPasscode=000000;ConnectOnOpen=true"));
        assertTrue(e.getMessage().contains("Invalid passcode"), e.getMessage());
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:snowflake:" + settings + ";NoSuchSetting=1"));
        assertTrue(e.getMessage().contains("nosuchsetting"), e.getMessage());
    }

    @Test
    void eachConnectionUsesItsOwnCredentialsUnlessPooled() throws Exception {
        try (Connection first = DriverManager.getConnection("jdbc:snowflake:" + settings, "tester", "secret");
                Connection wrong = DriverManager.getConnection("jdbc:snowflake:" + settings, "tester", "WRONG")) {
            assertTrue(first.isValid(10));
            assertThrows(SQLException.class, () -> wrong.createStatement().execute("SELECT 1"));
        }
        String pooled = ";UseConnectionPooling=true;PoolMaxSize=1;PoolWaitTime=1";
        String session;
        try (Connection c = connect(pooled)) {
            session = currentSession(c);
            SQLException e = assertThrows(SQLException.class, () -> connect(pooled));
            assertTrue(e.getMessage().contains("PoolWaitTime"), e.getMessage());
        }
        try (Connection c = connect(pooled)) {
            assertEquals(session, currentSession(c));
        }
    }

    private static String currentSession(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("SELECT CURRENT_SESSION()");
        assertTrue(rs.next());
        return rs.getString(1);
    }

    @Test
    void acceptsItsUrlForms() throws Exception {
        Driver driver = DriverManager.getDriver("jdbc:snowflake:");
        assertTrue(driver.acceptsURL("jdbc:snowflake:User=u"));
        assertTrue(driver.acceptsURL("JDBC:CData:Snowflake:User=u"));
        assertFalse(driver.acceptsURL("jdbc:mysql://host/db"));
        assertFalse(driver.acceptsURL(null));
        System.setProperty("cdata.jdbc.useCDataPrefixOnly", "true");
        try {
            assertFalse(driver.acceptsURL("jdbc:snowflake:User=u"));
            assertTrue(driver.acceptsURL("jdbc:cdata:snowflake:User=u"));
        } finally {
            System.clearProperty("cdata.jdbc.useCDataPrefixOnly");
        }
    }

    @Test
    void reportsPropertyInfo() throws Exception {
        Driver driver = new SnowflakeDriver();
        Properties props = new Properties();
        props.setProperty("warehouse", "WH2");
        DriverPropertyInfo[] infos = driver.getPropertyInfo("JDBC:Snowflake:URL=http://h:1;Timeout=30", props);
        assertEquals(103, infos.length);
        assertEquals("http://h:1", find(infos, "URL").value);
        assertEquals("30", find(infos, "Timeout").value);
        assertEquals("WH2", find(infos, "Warehouse").value);
        assertEquals("Password", find(infos, "AuthScheme").value);
        assertEquals(7, find(infos, "AuthScheme").choices.length);
        assertTrue(find(infos, "Warehouse").required);
    }

    @Test
    void reportsSchemaRowsAndInformation() {
        List<String[]> visible = SnowflakeDriver.getPropertyInfo("snowflake", false);
        List<String[]> all = SnowflakeDriver.getPropertyInfo("snowflake", true);
        assertEquals(103, all.size());
        assertTrue(visible.size() < all.size());
        String[] timeout = all.stream().filter(r -> r[0].equals("Timeout")).findFirst().get();
        assertEquals(18, timeout.length);
        assertEquals("120", timeout[3]);
        assertEquals("false", timeout[6]);
        assertTrue(SnowflakeDriver.getPropertyInfo("nosuchschema", true).isEmpty());

        Hashtable info = SnowflakeDriver.getInformation(null);
        assertEquals("23.0", info.get("Version"));
        assertNotNull(info.get("License"));
        assertFalse(info.get("Location").toString().isEmpty());
        assertFalse(info.containsKey("DataSyncVersion"));
        assertFalse(SnowflakeDriver.getInformation("sync").containsKey("License"));
    }

    @Test
    void refusesEveryRuntimeKey() throws Exception {
        assertFalse(SnowflakeDriver.checkRTK("ANY-KEY"));
        assertEquals("", SnowflakeDriver.getRTK());
        SnowflakeDriver.setRTK("K");
        try {
            assertEquals("K", SnowflakeDriver.getRTK());
        } finally {
            SnowflakeDriver.setRTK(null);
        }
    }

    private static DriverPropertyInfo find(DriverPropertyInfo[] infos, String name) {
        for (DriverPropertyInfo info : infos) {
            if (info.name.trim().equals(name)) {
                return info;
            }
        }
        throw new AssertionError("no property " + name);
    }
}
