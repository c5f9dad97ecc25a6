/*
 * Checks PUT and GET against a service started per test, once per cloud region for the encrypted
 * stage. The first test uploads matching files, loads them with COPY INTO to show the service can
 * read them, then downloads one and gunzips it to compare bytes with the source. The second checks
 * an already compressed file and the error for a missing stage. Files live in the JUnit temporary
 * directory, and each test stops its service in finally.
 */
package cdata.jdbc.snowflake;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.SnowflakeStandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PUT and GET through a client-side encrypted stage on each cloud's storage.
 */
class StageTransferTest {
    /**
     * A fresh temporary directory per test; it holds the source files and the GET target.
     */
    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"AWS_US_WEST_2", "AZURE_WESTEUROPE", "GCP_US_CENTRAL1"})
    void putAndGetThroughEncryptedStage(String region) throws Exception {
        SnowflakeStandIn standIn = SnowflakeStandIn.start(0, region);
        try (Connection conn = DriverManager.getConnection(StandInFixture.url(standIn));
             Statement st = conn.createStatement()) {
            st.execute("CREATE STAGE ENC ENCRYPTION = (TYPE = 'SNOWFLAKE_FULL')");
            st.execute("CREATE TABLE LOADED (ID NUMBER(38,0), NAME VARCHAR(20))");
            byte[] csv = "1,one\n2,two\n".getBytes(StandardCharsets.UTF_8);
            Files.write(dir.resolve("a.csv"), csv);
            Files.write(dir.resolve("b.csv"), csv);
            Files.write(dir.resolve("c.txt"), csv);

            // The *.csv pattern matches a.csv and b.csv but not c.txt, so exactly two result rows
            // are expected, each target gaining .gz and marked ENCRYPTED.
            ResultSet put = st.executeQuery("PUT 'file://" + dir + "/*.csv' @ENC/in");
            for (String name : new String[] {"a.csv", "b.csv"}) {
                assertTrue(put.next());
                assertEquals(name, put.getString(1));
                assertEquals(name + ".gz", put.getString(2));
                assertEquals("GZIP", put.getString(6));
                assertEquals("ENCRYPTED", put.getString(8));
            }
            assertFalse(put.next());

            // the service reads the staged files: decrypted with the stage key and gunzipped
            st.execute("COPY INTO LOADED FROM @ENC/in");
            // Two files of two rows each load 4 rows, and IDs 1+2 from each file sum to 6.
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(ID) FROM LOADED")) {
                assertTrue(rs.next());
                assertEquals(4, rs.getInt(1));
                assertEquals(6, rs.getInt(2));
            }

            Path out = dir.resolve("out");
            ResultSet get = st.executeQuery("GET @ENC/in 'file://" + out + "'");
            assertTrue(get.next());
            // The second row is only counted; out/b.csv.gz is then read and must gunzip to the
            // original CSV bytes.
            assertEquals("a.csv.gz", get.getString(1));
            assertEquals("DECRYPTED", get.getString(4));
            assertTrue(get.next());
            assertFalse(get.next());
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(out.resolve("b.csv.gz"))))) {
                assertArrayEquals(csv, in.readAllBytes());
            }
        } finally {
            standIn.stop();
        }
    }

    /** A compressed file is staged as it is; a stage that does not exist fails with the service's message. */
    @org.junit.jupiter.api.Test
    void compressedFileAndMissingStage() throws Exception {
        SnowflakeStandIn standIn = SnowflakeStandIn.start(0);
        try (Connection conn = DriverManager.getConnection(StandInFixture.url(standIn));
             Statement st = conn.createStatement()) {
            byte[] gz = {0x1f, (byte)0x8b, 8, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            Files.write(dir.resolve("d.csv.gz"), gz);
            // Unlike the first test, the file URL is unquoted and the target is the user stage @~.
            ResultSet put = st.executeQuery("PUT file://" + dir + "/d.csv.gz @~/z");
            assertTrue(put.next());
            assertEquals("d.csv.gz", put.getString(2));
            assertEquals("GZIP", put.getString(5));
            // The already compressed file keeps its name without a second .gz, and column 8, which
            // read ENCRYPTED for the encrypted stage, is empty.
            assertEquals("", put.getString(8));
            st.executeQuery("GET @~/z file://" + dir.resolve("back")).close();
            // GET must return the staged bytes unchanged.
            assertArrayEquals(gz, Files.readAllBytes(dir.resolve("back").resolve("d.csv.gz")));
            SQLException e = org.junit.jupiter.api.Assertions.assertThrows(SQLException.class,
                () -> st.executeQuery("PUT file://" + dir + "/d.csv.gz @NOPE"));
            // Only part of the message is checked; the exact text comes from the service.
            assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
        } finally {
            standIn.stop();
        }
    }
}
