package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Logfile by Verbosity and LogModules, rolled over by size and count, secrets masked. */
class LoggingTest extends StandInFixture {
    @Test
    void logsByVerbosityAndModuleWithSecretsMasked(@TempDir Path dir) throws Exception {
        String url = url(standIn) + ";Other=ProxyPassword=pp42;Logfile=" + dir;
        String two = run(url + "/v2.log;Verbosity=2", dir.resolve("v2.log"));
        assertTrue(two.contains("Connection Property: user = tester"), two);
        assertTrue(two.contains("Connection Property: password = ********"), two);
        assertFalse(two.contains("[Request]") || two.contains("secret") || two.contains("pp42"), two);
        String three = run(url + "/v3.log;Verbosity=3", dir.resolve("v3.log"));
        assertTrue(three.contains("\"sqlText\":\"SELECT COUNT(*) FROM CUSTOMERS\""), three);
        assertTrue(three.contains("POST " + standIn.getUrl() + "/session/v1/login-request"), three);
        assertFalse(three.contains("secret") || three.contains("pp42"), three);
        String provider = run(url + "/p.log;Verbosity=3;LogModules=Provider", dir.resolve("p.log"));
        assertTrue(provider.contains("Reading results for query"), provider);
        for (String line : provider.split("\\R")) {
            assertTrue(line.split("\t")[2].startsWith("PROVIDER"), line);
        }
        run(url + "/r.log;Verbosity=3;MaxLogFileSize=1KB;MaxLogFileCount=2", dir.resolve("r.log"));
        for (String name : new String[] { "r.log", "r.1.log" }) {
            long size = Files.size(dir.resolve(name));
            assertTrue(size > 0 && size <= 1024, name + " " + size);
        }
        assertFalse(Files.exists(dir.resolve("r.2.log")));
    }

    private static String run(String url, Path log) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM CUSTOMERS")) {
            assertTrue(rs.next());
        }
        return Files.readString(log);
    }
}
