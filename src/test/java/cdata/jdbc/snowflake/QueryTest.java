/*
 * Reads seeded tables through DriverManager and checks metadata, typed getters, null handling,
 * chunked delivery, row limits, pass-through queries and error text. checkAllTypes runs once with
 * the default result format and once with the JSON session parameter, so both decoding paths must
 * give the same values. All tests share the one service started by StandInFixture, so a test that
 * changes its settings must restore them.
 */
package cdata.jdbc.snowflake;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Queries through DriverManager against the stand-in, in Arrow and in JSON. */
class QueryTest extends StandInFixture {
    /**
     * Appended to the URL, this session parameter asks for results in JSON; the empty string keeps
     * the default Arrow format.
     */
    private static final String JSON = ";SessionParameters=JDBC_QUERY_RESULT_FORMAT=JSON";
    @Test
    void everyTypeInArrow() throws Exception {
        checkAllTypes("");
    }

    @Test
    void everyTypeInJson() throws Exception {
        checkAllTypes(JSON);
    }

    /**
     * Expects ALL_TYPES to hold three rows in ID order: row 1 with typical values, row 2 with
     * negative, pre-epoch and non-ASCII values, and row 3 with every column but ID null.
     */
    private static void checkAllTypes(String extra) throws Exception {
        try (Connection conn = connect(extra); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM ALL_TYPES ORDER BY ID")) {
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(15, md.getColumnCount());
            assertEquals("C_DECIMAL", md.getColumnName(3));
            assertEquals(Types.DECIMAL, md.getColumnType(3));
            assertEquals(10, md.getPrecision(3));
            assertEquals(2, md.getScale(3));
            assertEquals(Types.DOUBLE, md.getColumnType(5));
            assertEquals(Types.VARCHAR, md.getColumnType(6));
            assertEquals(Types.BOOLEAN, md.getColumnType(8));
            assertEquals(Types.DATE, md.getColumnType(9));
            assertEquals(Types.TIME, md.getColumnType(10));
            assertEquals(Types.TIMESTAMP, md.getColumnType(13));
            assertEquals("TIMESTAMP_TZ", md.getColumnTypeName(13));
            assertEquals(Types.BINARY, md.getColumnType(14));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));

            assertTrue(rs.next());
            assertEquals(1, rs.getInt("ID"));
            assertEquals(new BigDecimal("12345678901234567890"), rs.getBigDecimal("C_NUMBER"));
            // 12345678901234567890 is larger than Long.MAX_VALUE (9223372036854775807), so getLong
            // must throw rather than wrap or truncate.
            assertThrows(SQLException.class, () -> rs.getLong("C_NUMBER")); // past a long: no other number
            assertEquals(new BigDecimal("1234.56"), rs.getBigDecimal(3));
            assertEquals(1.5, rs.getDouble("C_FLOAT"));
            assertEquals(3.141592653589793, rs.getDouble("C_DOUBLE"));
            assertEquals("hello", rs.getString("C_VARCHAR"));
            assertEquals("abc", rs.getString(7));
            assertTrue(rs.getBoolean("C_BOOLEAN"));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate("C_DATE"));
            assertEquals("13:45:30", rs.getTime("C_TIME").toString());
            assertEquals(Timestamp.valueOf("2024-02-29 13:45:30.123456789"), rs.getTimestamp("C_TIMESTAMP_NTZ"));
            assertEquals(Instant.parse("2024-02-29T13:45:30.5Z"), rs.getTimestamp("C_TIMESTAMP_LTZ").toInstant());
            assertEquals(Instant.parse("2024-02-29T11:45:30.123Z"), rs.getTimestamp("C_TIMESTAMP_TZ").toInstant());
            assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, rs.getBytes("C_BINARY"));
            // Spaces are stripped so the check does not depend on how the variant's JSON is
            // formatted.
            assertEquals("{\"a\":1}", rs.getString("C_VARIANT").replace(" ", ""));
            assertFalse(rs.wasNull());

            assertTrue(rs.next());
            assertEquals(-42L, rs.getLong("C_NUMBER"));
            assertEquals(new BigDecimal("-0.01"), rs.getBigDecimal("C_DECIMAL"));
            assertEquals(1e100, rs.getDouble("C_DOUBLE"));
            assertEquals("wörld ✓", rs.getString("C_VARCHAR"));
            assertFalse(rs.getBoolean("C_BOOLEAN"));
            // Row 2 dates and times fall just before the epoch, where millisecond values are
            // negative.
            assertEquals(Date.valueOf("1969-12-31"), rs.getDate("C_DATE"));
            assertEquals("00:00:00", rs.getTime("C_TIME").toString());
            assertEquals(Timestamp.valueOf("1969-12-31 23:59:59.5"), rs.getTimestamp("C_TIMESTAMP_NTZ"));
            assertEquals(Instant.parse("2000-06-15T13:30:00Z"), rs.getTimestamp("C_TIMESTAMP_TZ").toInstant());
            assertArrayEquals(new byte[] {0, (byte) 0xFF}, rs.getBytes("C_BINARY"));

            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            // Columns 2 to 15 are all null in row 3, and wasNull must be true after each
            // getObject.
            for (int i = 2; i <= 15; i++) {
                assertNull(rs.getObject(i));
                assertTrue(rs.wasNull());
            }
            // A primitive getter on null returns 0, and wasNull is what tells it apart from a
            // stored zero.
            assertEquals(0, rs.getInt("C_NUMBER"));
            assertTrue(rs.wasNull());
            assertFalse(rs.next());
        }
    }

    @Test
    void chunkedResultsKeepEveryRowInOrder() throws Exception {
        // Lowering the chunk threshold on the shared service makes the 500-row result arrive in
        // several chunks in both formats; the loop checks that no row is lost, repeated or
        // reordered across chunk boundaries.
        standIn.setChunkThreshold(40);
        try {
            for (String extra : new String[] {"", JSON}) {
                try (Connection conn = connect(extra); Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery("SELECT N, SQUARE, LABEL FROM NUMBERS ORDER BY N")) {
                    int n = 0;
                    while (rs.next()) {
                        n++;
                        assertEquals(n, rs.getInt(1));
                        // Each row N carries SQUARE = N * N and LABEL "row N", so row 7 must read
                        // 7, 49 and "row 7".
                        assertEquals((long) n * n, rs.getLong("SQUARE"));
                        assertEquals("row " + n, rs.getString(3));
                    }
                    assertEquals(500, n, "rows with" + extra);
                }
            }
        } finally {
            // Restored in finally because the service is static and shared by every test in the
            // class.
            standIn.setChunkThreshold(100000);
        }
    }

    @Test
    void nativeQueryNowAndMaxRows() throws Exception {
        try (Connection conn = connect(";MaxRows=3"); Statement st = conn.createStatement()) {
            // NativeQuery passes its quoted SQL through; only the first row's NAME is checked.
            try (ResultSet rs = st.executeQuery("SELECT * FROM NativeQuery('SELECT NAME FROM CUSTOMERS ORDER BY ID')")) {
                assertTrue(rs.next());
                assertEquals("Ada Lovelace", rs.getString("NAME"));
            }

            try (ResultSet rs = st.executeQuery("SELECT NOW()")) {
                assertTrue(rs.next());
                assertTrue(rs.getObject(1) instanceof Timestamp);
                // NOW() must be a Timestamp within one minute (60000 ms) of the local clock,
                // whichever way the skew goes.
                long skew = Math.abs(rs.getTimestamp(1).getTime() - System.currentTimeMillis());
                assertTrue(skew < 60000, "NOW() is " + skew + " ms away");
            }

            // the MaxRows property cuts at 3, setMaxRows at 2
            assertEquals(3, count(st.executeQuery("SELECT N FROM NUMBERS")));
            // setMaxRows(2) overrides the connection-level MaxRows=3 for this statement, so the
            // 500 rows of NUMBERS are cut to 2.
            st.setMaxRows(2);
            assertTrue(st.execute("SELECT N FROM NUMBERS"));
            assertEquals(2, count(st.getResultSet()));
            // execute returned a result set, so the JDBC contract gives an update count of -1.
            assertEquals(-1, st.getUpdateCount());
        }
    }

    /**
     * Drains and closes the result set, returning how many rows next() gave.
     */
    private static int count(ResultSet rs) throws SQLException {
        int n = 0;
        while (rs.next()) {
            n++;
        }
        rs.close();
        return n;
    }

    @Test
    void missingTableGivesTheServiceMessage() throws Exception {
        try (Connection conn = connect(""); Statement st = conn.createStatement()) {
            // The exception message must carry the service's error, which names the missing table.
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM NO_SUCH_TABLE"));
            assertTrue(e.getMessage().contains("NO_SUCH_TABLE"), e.getMessage());
        }
    }
}
