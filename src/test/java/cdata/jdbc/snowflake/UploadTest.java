/*
 * Loads parameter batches into tables and reads them back with the rows helper, which renders each
 * row as "first:second;" with SQL NULL printed as null. Each test starts its own service,
 * sometimes in a given cloud region, and stops it in finally. uploadBatch forces BatchMode=Upload,
 * autoAboveThreshold lowers the session's stage binding threshold, and mergeBatches runs insert,
 * update and delete batches with the Merge options under both batch modes.
 */
package cdata.jdbc.snowflake;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import standin.SnowflakeStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Batches loaded through a stage upload on each cloud's storage, and merged. */
class UploadTest {
    private static Connection connect(SnowflakeStandIn standIn, String extra) throws Exception {
        return DriverManager.getConnection(StandInFixture.url(standIn) + extra);
    }

    private static String rows(Statement st, String sql) throws Exception {
        StringBuilder out = new StringBuilder();
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // getString returns null for SQL NULL, and StringBuilder.append writes that as the
                // four letters null, which the expected strings rely on.
                out.append(rs.getString(1)).append(':').append(rs.getString(2)).append(';');
            }
        }
        return out.toString();
    }

    /** Rows read back as written through the temporary stage, and through the user's stage (CustomStage=~), also with no session database. */
    @ParameterizedTest
    @CsvSource({"AWS_US_WEST_2,", "AZURE_WESTEUROPE,", "GCP_US_CENTRAL1,", "AWS_US_WEST_2,;CustomStage=~", "GCP_US_CENTRAL1,;CustomStage=~",
        "GCP_US_CENTRAL1,;CustomStage=~;Database=;Schema="})
    void uploadBatch(String region, String customStage) throws Exception {
        SnowflakeStandIn standIn = SnowflakeStandIn.start(0, region);
        // An empty second CSV field reaches this method as null, hence the check before appending.
        try (Connection conn = connect(standIn, ";BatchMode=Upload" + (customStage == null ? "" : customStage)); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE T (ID NUMBER(38,0) PRIMARY KEY, NAME VARCHAR(20), D DATE)");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO T (ID, NAME, D) VALUES (?, ?, ?)")) {
                // A comma, a double quote and a null must survive the trip through the stage
                // unchanged.
                String[] names = {"a", "b,c", "q\"uote", null};
                for (int i = 0; i < names.length; i++) {
                    ps.setInt(1, i + 1);
                    ps.setString(2, names[i]);
                    // Only the second row (ID 2) gets a null date, so the second query expects
                    // 2:null.
                    ps.setDate(3, i == 1 ? null : java.sql.Date.valueOf("2024-02-29"));
                    ps.addBatch();
                }
                // Each of the four batched inserts reports one row.
                assertArrayEquals(new int[] {1, 1, 1, 1}, ps.executeBatch());
            }
            assertEquals("1:a;2:b,c;3:q\"uote;4:null;", rows(st, "SELECT ID, NAME FROM T ORDER BY ID"));
            assertEquals("1:2024-02-29;2:null;3:2024-02-29;4:2024-02-29;", rows(st, "SELECT ID, D FROM T ORDER BY ID"));
        } finally {
            standIn.stop();
        }
    }

    /**
     * Auto mode binds rows until the bind values reach the threshold, then stages them and every
     * later row: in the connection's temporary stage, the user's stage or a named CustomStage.
     */
    @ParameterizedTest
    @ValueSource(strings = {"", ";CustomStage=~", ";CustomStage=MYSTAGE"})
    void autoAboveThreshold(String customStage) throws Exception {
        SnowflakeStandIn standIn = SnowflakeStandIn.start(0, "AZURE_WESTEUROPE");
        // With three parameters a row, the five rows make 15 bind values, well past the threshold
        // of 4.
        try (Connection conn = connect(standIn, ";SessionParameters=CLIENT_STAGE_ARRAY_BINDING_THRESHOLD=4" + customStage);
             Statement st = conn.createStatement()) {
            // Created in every run so the named-stage case finds it; the other cases leave it
            // unused.
            st.execute("CREATE STAGE MYSTAGE");
            st.execute("CREATE TABLE A (ID NUMBER(38,0), NAME VARCHAR(20), D DATE)");
            java.sql.Date d = java.sql.Date.valueOf("2024-02-29");
            batch(conn, "INSERT INTO A (ID, NAME, D) VALUES (?, ?, ?)", new Object[][] {{1, "a", d}, {2, "b", d}, {3, "c", d}, {4, "e", d}, {5, "f", d}});
            assertEquals("1:a;2:b;3:c;4:e;5:f;", rows(st, "SELECT ID, NAME FROM A ORDER BY ID"));
            // All five rows, whether bound or staged, must keep the same date.
            assertEquals("5:2024-02-29;", rows(st, "SELECT COUNT(*), MIN(D) FROM A WHERE D = '2024-02-29'"));
        } finally {
            standIn.stop();
        }
    }

    /** MergeInsert upserts by the primary key, MergeUpdate and MergeDelete join on the WHERE columns. */
    @ParameterizedTest
    @ValueSource(strings = {"Binding", "Upload"})
    void mergeBatches(String mode) throws Exception {
        SnowflakeStandIn standIn = SnowflakeStandIn.start(0);
        try (Connection conn = connect(standIn, ";BatchMode=" + mode + ";MergeInsert=true;MergeUpdate=true;MergeDelete=true");
             Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE M (ID NUMBER(38,0) PRIMARY KEY, NAME VARCHAR(20), N NUMBER(10,2), D DATE)");
            st.execute("INSERT INTO M (ID, NAME, N) VALUES (1, 'old', 1.5), (2, 'two', 2), (3, 'three', 3)");
            // Row 1 exists, so MergeInsert updates it to new and 10.25, while row 4 is inserted.
            batch(conn, "INSERT INTO M (ID, NAME, N) VALUES (?, ?, ?)", new Object[][] {{1, "new", 10.25}, {4, "four", 4}});
            assertEquals("1:new;2:two;3:three;4:four;", rows(st, "SELECT ID, NAME FROM M ORDER BY ID"));
            // split(':')[0] keeps only N, the first column.
            assertEquals("10.25", rows(st, "SELECT N, ID FROM M WHERE ID = 1").split(":")[0]);
            // With no column list all four columns are bound; ID 4 now exists, so its N becomes
            // 40, shown as 40.00 at the column's scale 2, and ID 5 is inserted.
            batch(conn, "INSERT INTO M VALUES (?, ?, ?, ?)", new Object[][] {{4, "four", 40, null}, {5, "five", 5, null}});
            assertEquals("4:40.00;5:5.00;", rows(st, "SELECT ID, N FROM M WHERE ID > 3 ORDER BY ID"));
            batch(conn, "UPDATE M SET NAME = ? WHERE ID = ?", new Object[][] {{"TWO", 2}, {"THREE", 3}});
            try (PreparedStatement ps = conn.prepareStatement("UPDATE M SET D = ? WHERE ID = ?")) {
                for (int id = 2; id <= 3; id++) {
                    // a null DATE in the first row still types the column DATE
                    ps.setDate(1, id == 2 ? null : java.sql.Date.valueOf("2024-02-29"));
                    ps.setInt(2, id);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            assertEquals("2:null;3:2024-02-29;", rows(st, "SELECT ID, D FROM M WHERE ID IN (2, 3) ORDER BY ID"));
            // The third row matches nothing, since ID 1 is now named new, so only rows 4 and 5 are
            // deleted.
            batch(conn, "DELETE FROM M WHERE ID = ? AND NAME = ?", new Object[][] {{4, "four"}, {5, "five"}, {1, "no"}});
            assertEquals("1:new;2:TWO;3:THREE;", rows(st, "SELECT ID, NAME FROM M ORDER BY ID"));
            // No table whose name starts with M_TMP may be left after the merges.
            assertEquals("", rows(st, "SHOW TABLES LIKE 'M_TMP%'"));
        } finally {
            standIn.stop();
        }
    }

    /**
     * Binds each row with setObject and sends all rows as one batch; the update counts are not
     * checked.
     */
    private static void batch(Connection conn, String sql, Object[][] rows) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
}
