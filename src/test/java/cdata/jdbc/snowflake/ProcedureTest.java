/*
 * Runs procedures through one connection to the fixture's service in four forms: a CALL query, an
 * EXEC call with a ? argument, a schema-qualified name with parentheses, and a bare name with no
 * placeholder. Each ADD_TAX result is the argument times 1.1 at scale 2, so 100 gives 110.00, 20
 * gives 22.00 and 250 gives 275.00.
 */
package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** CALL, EXEC and a bare procedure name through prepareCall. */
class ProcedureTest extends StandInFixture {
    @Test
    void callExecAndBareNameReturnTheProcedureResult() throws Exception {
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("CALL ADD_TAX(100)")) {
                // A CALL through a plain Statement comes back as SnowflakeSPResultSet, with its
                // one column named after the procedure.
                assertTrue(rs instanceof SnowflakeSPResultSet);
                assertTrue(rs.next());
                assertEquals("ADD_TAX", rs.getMetaData().getColumnName(1));
                assertEquals(new BigDecimal("110.00"), rs.getBigDecimal(1));
            }
            try (CallableStatement cs = c.prepareCall("EXEC ADD_TAX ?")) {
                cs.setBigDecimal(1, new BigDecimal("20"));
                try (ResultSet rs = cs.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(new BigDecimal("22.00"), rs.getBigDecimal(1));
                }
            }
            try (CallableStatement cs = c.prepareCall("SALES.PRODUCT_NAME(?)")) {
                cs.setInt(1, 1);
                assertTrue(cs.execute());
                try (ResultSet rs = cs.getResultSet()) {
                    assertTrue(rs.next());
                    assertEquals("Keyboard", rs.getString(1));
                }
            }
            // No placeholder appears in the text, yet parameter 1 is still bound and passed as the
            // argument.
            try (CallableStatement cs = c.prepareCall("ADD_TAX")) {
                cs.setInt(1, 250);
                try (ResultSet rs = cs.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(new BigDecimal("275.00"), rs.getBigDecimal(1));
                }
            }
        }
    }
}
