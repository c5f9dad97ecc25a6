package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import ZenlaRo.ConnectionProperties;
import ZenlaRo.CoreConnection;
import ZenlaRo.SnowflakeSession;
import standin.SnowflakeStandIn;

/** EnableArrow=false runs queries, DML and metadata through SnowflakeSession; the memory-table upload. */
class NoArrowTest extends StandInFixture {
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet r = rs) {
            while (r.next()) {
                values.add(r.getString(name));
            }
        }
        return values;
    }

    @Test
    void queryDmlAndMetadata() throws Exception {
        try (Connection c = connect(";EnableArrow=false"); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT ID, NAME, AMOUNT, ORDERED_ON FROM CUSTOMERS JOIN ORDERS ON CUSTOMER_ID = ID "
                    + "WHERE ORDER_ID = 101")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals("Ada Lovelace", rs.getString("NAME"));
                assertEquals(new BigDecimal("99.99"), rs.getBigDecimal(3));
                assertEquals("2024-02-01", rs.getDate(4).toString());
            }
            assertEquals(1, st.executeUpdate("INSERT INTO CUSTOMERS VALUES (10, 'Edsger \"E\" Dijkstra', NULL, 'Austin')"));
            assertEquals(List.of("Austin"), column(st.executeQuery("SELECT CITY FROM CUSTOMERS WHERE NAME LIKE '%\"E\"%'"), "CITY"));
            assertEquals(1, st.executeUpdate("DELETE FROM CUSTOMERS WHERE ID = 10"));
            PreparedStatement ps = c.prepareStatement("SELECT ? AS V");
            ps.setString(1, "a\"b\\c");
            assertEquals(List.of("a\"b\\c"), column(ps.executeQuery(), "V"));
            assertEquals(List.of("2"), column(st.executeQuery("SELECT ID FROM NativeQuery('SELECT ID FROM CUSTOMERS WHERE ID = 2')"), "ID"));
            c.setAutoCommit(false);
            st.executeUpdate("INSERT INTO CUSTOMERS VALUES (11, 'Rolled Back', NULL, NULL)");
            c.rollback();
            c.setAutoCommit(true);
            assertEquals(List.of(), column(st.executeQuery("SELECT ID FROM CUSTOMERS WHERE ID = 11"), "ID"));

            DatabaseMetaData md = c.getMetaData();
            assertEquals(List.of("CUSTOMER_ORDERS"), column(md.getTables("TESTDB", "PUBLIC", null, new String[] {"VIEW"}), "TABLE_NAME"));
            assertEquals(List.of("ORDER_ID", "CUSTOMER_ID", "AMOUNT", "ORDERED_ON"), column(md.getColumns("TESTDB", "PUBLIC", "ORDERS", null), "COLUMN_NAME"));
            assertEquals(List.of("1", "4"), column(md.getColumns("TESTDB", "PUBLIC", "ORDERS", "ORD%"), "ORDINAL_POSITION"));
            assertEquals(List.of("ID"), column(md.getPrimaryKeys("TESTDB", "PUBLIC", "CUSTOMERS"), "COLUMN_NAME"));
            assertEquals(List.of("CUSTOMERS"), column(md.getImportedKeys("TESTDB", "PUBLIC", "ORDERS"), "PKTABLE_NAME"));
            assertEquals(List.of("ADD_TAX", "P1"), column(md.getProcedureColumns("TESTDB", "PUBLIC", "ADD_TAX", null), "COLUMN_NAME"));
            assertTrue(column(md.getProcedures(null, null, null), "PROCEDURE_NAME").containsAll(List.of("ADD_TAX", "PRODUCT_NAME",
                    "GetOAuthAuthorizationURL", "GetOAuthAccessToken", "RefreshOAuthAccessToken", "GetSSOAuthorizationURL")));
        }
    }

    /** Through S3 parts (uploadS3Chunks, the default region) and Azure parts (uploadAzureChunks). */
    @Test
    void memoryTableUploadInsertsEveryRow() throws Exception {
        SnowflakeStandIn azure = SnowflakeStandIn.start(0, "AZURE_WESTEUROPE");
        try {
            for (SnowflakeStandIn service : new SnowflakeStandIn[] {standIn, azure}) {
                try (Connection c = DriverManager.getConnection(url(service) + ";EnableArrow=false"); Statement st = c.createStatement()) {
                    ConnectionProperties props = ((CoreConnection) c).getConnectionProperties();
                    st.executeQuery("SELECT 1").close();
                    props.getMemoryDatabase().put("NEW_CUSTOMERS", Arrays.asList(new Object[] {20, "Barbara, \"Liskov\"", null, "Boston"},
                            new Object[] {21, "Donald Knuth", "knuth@example.com", null}));
                    SnowflakeSession session = (SnowflakeSession) props.getConnection().getDelegate();
                    assertEquals(2, session.uploadMemoryTable("CUSTOMERS", "NEW_CUSTOMERS", new String[] {"fixed", "text", "text", "text"},
                            "INSERT INTO CUSTOMERS (ID, NAME, EMAIL, CITY) VALUES (?, ?, ?, ?)"));
                    assertEquals(List.of("Barbara, \"Liskov\"|null|Boston", "Donald Knuth|knuth@example.com|null"),
                            column(st.executeQuery("SELECT NAME || '|' || COALESCE(EMAIL, 'null') || '|' || COALESCE(CITY, 'null') AS R "
                                    + "FROM CUSTOMERS WHERE ID >= 20 ORDER BY ID"), "R"));
                    props.getMemoryDatabase().put("NEW_TIMES", Arrays.asList(new Object[][] {{30, "2024-05-06 07:08:09"}}));
                    assertEquals(1, session.uploadMemoryTable("ALL_TYPES", "NEW_TIMES", new String[] {"fixed", "timestamp_ntz"},
                            "INSERT INTO ALL_TYPES (ID, C_TIMESTAMP_NTZ) VALUES (?, ?)"));
                    assertEquals(List.of("2024-05-06 07:08:09.0"), column(st.executeQuery("SELECT C_TIMESTAMP_NTZ FROM ALL_TYPES WHERE ID = 30"), "C_TIMESTAMP_NTZ"));
                    // the stand-ins share one database
                    st.executeUpdate("DELETE FROM CUSTOMERS WHERE ID >= 20");
                    st.executeUpdate("DELETE FROM ALL_TYPES WHERE ID = 30");
                }
            }
        } finally {
            azure.stop();
        }
    }
}
