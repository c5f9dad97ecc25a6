package cdata.jdbc.snowflake;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DatabaseMetaData through the driver against the stand-in. */
class MetadataTest extends StandInFixture {
    /** The rows of a result as the given columns joined by '|', one string per row. */
    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (rs) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (String c : columns) {
                    sb.append(sb.length() == 0 ? "" : "|").append(rs.getString(c));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    @Test
    void everyMetadataCall() throws Exception {
        try (Connection conn = connect("")) {
            DatabaseMetaData md = conn.getMetaData();
            assertEquals(List.of("TESTDB"), rows(md.getCatalogs(), "TABLE_CAT"));
            assertTrue(rows(md.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG").containsAll(List.of("PUBLIC|TESTDB", "SALES|TESTDB")));
            assertEquals(List.of("TABLE", "VIEW"), rows(md.getTableTypes(), "TABLE_TYPE"));
            assertEquals(List.of("ALL_TYPES|TABLE", "CUSTOMERS|TABLE", "NUMBERS|TABLE", "ORDERS|TABLE", "CUSTOMER_ORDERS|VIEW"),
                rows(md.getTables("TESTDB", "PUBLIC", null, null), "TABLE_NAME", "TABLE_TYPE"));
            assertEquals(List.of("Customers of the shop"), rows(md.getTables(null, null, "CUSTOMERS", null), "REMARKS"));

            try (ResultSet rs = md.getColumns("TESTDB", "PUBLIC", "CUSTOMERS", null)) {
                assertEquals(24, rs.getMetaData().getColumnCount());
                assertTrue(rs.next());
                assertEquals("ID", rs.getString("COLUMN_NAME"));
                assertEquals(Types.DECIMAL, rs.getInt("DATA_TYPE"));
                assertEquals(38, rs.getInt("COLUMN_SIZE"));
                assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
                assertTrue(rs.next());
                assertEquals("NAME|Full name|100|2|NO", rs.getString("COLUMN_NAME") + "|"
                    + rs.getString("REMARKS") + "|" + rs.getInt("COLUMN_SIZE") + "|" + rs.getInt("ORDINAL_POSITION") + "|"
                    + rs.getString("IS_NULLABLE"));
                assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
            }

            assertEquals(List.of("ORDER_ID|1|PK_ORDER_ITEMS", "LINE_NO|2|PK_ORDER_ITEMS"),
                rows(md.getPrimaryKeys("TESTDB", "SALES", "ORDER_ITEMS"), "COLUMN_NAME", "KEY_SEQ", "PK_NAME"));
            String key = "CUSTOMERS|ID|ORDERS|CUSTOMER_ID|1|" + DatabaseMetaData.importedKeyNoAction + "|"
                + DatabaseMetaData.importedKeyNotDeferrable;
            String[] keyColumns = {"PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "DELETE_RULE", "DEFERRABILITY"};
            assertEquals(List.of(key), rows(md.getImportedKeys("TESTDB", "PUBLIC", "ORDERS"), keyColumns));
            assertEquals(List.of(key), rows(md.getExportedKeys("TESTDB", "PUBLIC", "CUSTOMERS"), keyColumns));
            assertEquals(List.of(), rows(md.getImportedKeys("TESTDB", "PUBLIC", "CUSTOMERS"), keyColumns));

            assertEquals(List.of("PUBLIC|ADD_TAX", "SALES|PRODUCT_NAME"),
                rows(md.getProcedures("TESTDB", "%", "%"), "PROCEDURE_SCHEM", "PROCEDURE_NAME"));
            assertEquals(List.of("ADD_TAX|" + DatabaseMetaData.procedureColumnReturn + "|0", "P1|" + DatabaseMetaData.procedureColumnIn + "|1"),
                rows(md.getProcedureColumns("TESTDB", "PUBLIC", "ADD_TAX", null), "COLUMN_NAME", "COLUMN_TYPE", "ORDINAL_POSITION"));
            assertTrue(rows(md.getClientInfoProperties(), "NAME", "DEFAULT_VALUE").contains("ClientUser|tester"));
        }
    }

    @Test
    void patternsAndTableTypes() throws Exception {
        try (Connection conn = connect("")) {
            DatabaseMetaData md = conn.getMetaData();
            // wildcards across schemas; an escaped '_' is a plain character
            assertEquals(List.of("PUBLIC|ORDERS", "SALES|ORDER_ITEMS"), rows(md.getTables(null, "%", "ORDER%", null), "TABLE_SCHEM", "TABLE_NAME"));
            assertEquals(List.of("ORDER_ID", "PRODUCT_ID"), rows(md.getColumns(null, "SAL%", "ORDER\\_ITEMS", "%\\_ID"), "COLUMN_NAME"));
            assertEquals(List.of("SALES"), rows(md.getSchemas("TESTDB", "S_L%"), "TABLE_SCHEM"));
            assertEquals(List.of(), rows(md.getTables(null, "PUBLIC", "ORDERS_", null), "TABLE_NAME"));
            // more than one type: the types are still a filter
            assertFalse(rows(md.getTables(null, "PUBLIC", null, new String[] {"TABLE", "SYSTEM TABLE"}), "TABLE_TYPE").contains("VIEW"));
        }
        try (Connection conn = connect(";IncludeTableTypes=true")) {
            DatabaseMetaData md = conn.getMetaData();
            List<String> types = rows(md.getTableTypes(), "TABLE_TYPE");
            assertTrue(types.containsAll(Arrays.asList("BASE TABLE", "VIEW", "MATERIALIZED VIEW")) && !types.contains("TABLE"));
            assertEquals(List.of("CUSTOMERS|BASE TABLE", "NUMBERS|BASE TABLE", "ORDERS|BASE TABLE"),
                rows(md.getTables("TESTDB", "PUBLIC", "%ERS", new String[] {"BASE TABLE"}), "TABLE_NAME", "TABLE_TYPE"));
            assertEquals(List.of("CUSTOMER_ORDERS|VIEW"), rows(md.getTables("TESTDB", "PUBLIC", null, new String[] {"VIEW"}), "TABLE_NAME", "TABLE_TYPE"));
        }
    }
}
