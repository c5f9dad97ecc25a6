package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;


/** DML, prepared parameters of every common type, batches. */
class DmlTest extends StandInFixture {
    @Test
    void preparedParametersOfEveryTypeRoundTrip() throws Exception {
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE DML_TYPES (ID INT, C_LONG NUMBER(19,0), C_DEC NUMBER(10,2), C_DBL DOUBLE, C_BOOL BOOLEAN,"
                + " C_STR VARCHAR, C_DATE DATE, C_TIME TIME, C_TS TIMESTAMP_NTZ, C_BIN BINARY, C_NULL VARCHAR)");
            Object[] values = {1, 9000000000000000000L, new BigDecimal("-1234.56"), 2.5, true, "it's \"quoted\"",
                Date.valueOf("2024-02-29"), Time.valueOf("13:45:30"), Timestamp.valueOf("2024-02-29 13:45:30.123")};
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO DML_TYPES VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.setBytes(10, new byte[] {(byte) 0xCA, (byte) 0xFE});
                ps.setNull(11, Types.VARCHAR);
                assertEquals(1, ps.executeUpdate());
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM DML_TYPES WHERE ID = ? AND C_STR = ?")) {
                ps.setInt(1, 1);
                ps.setString(2, "it's \"quoted\"");
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(values[1], rs.getLong(2));
                    assertEquals(values[2], rs.getBigDecimal(3));
                    assertEquals(values[3], rs.getDouble(4));
                    assertEquals(values[4], rs.getBoolean(5));
                    assertEquals(values[6], rs.getDate(7));
                    assertEquals(values[7], rs.getTime(8));
                    assertEquals(values[8], rs.getTimestamp(9));
                    assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, rs.getBytes(10));
                    assertNull(rs.getString(11));
                }
            }
            assertEquals(1, st.executeUpdate("INSERT INTO DML_TYPES (ID) VALUES (2)"));
            try (PreparedStatement ps = c.prepareStatement("UPDATE DML_TYPES SET C_STR = ? WHERE ID >= ?")) {
                ps.setString(1, "x");
                ps.setInt(2, 1);
                assertEquals(2, ps.executeUpdate());
            }
        }
    }

    @Test
    void batchesInBindingMode() throws Exception {
        try (Connection c = connect(";BatchMode=Binding"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE DML_BATCH (ID INT PRIMARY KEY, NAME VARCHAR)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO DML_BATCH VALUES (?, ?)")) {
                for (int i = 1; i <= 3; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "n" + i);
                    ps.addBatch();
                }
                assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
            }
            st.addBatch("DELETE FROM DML_BATCH WHERE ID > 1");
            assertArrayEquals(new int[] {2}, st.executeBatch());
        }
    }

    @Test
    void failedBatchRowsAreReportedAsExecuteFailed() throws Exception {
        try (Connection c = connect(";BatchMode=Binding"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE DML_FAIL (ID INT PRIMARY KEY)");
            st.addBatch("INSERT INTO DML_FAIL VALUES (1)");
            st.addBatch("INSERT INTO DML_FAIL VALUES (1)");
            BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
            assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO DML_FAIL VALUES (?)")) {
                ps.setInt(1, 2);
                ps.addBatch();
                ps.addBatch();
                e = assertThrows(BatchUpdateException.class, ps::executeBatch);
                assertArrayEquals(new int[] {Statement.EXECUTE_FAILED, Statement.EXECUTE_FAILED}, e.getUpdateCounts());
            }
        }
    }
}
