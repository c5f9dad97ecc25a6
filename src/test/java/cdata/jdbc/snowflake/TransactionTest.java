/*
 * Uses two connections to the shared service: c changes TX_T while other counts its rows, which
 * shows when c's changes become visible to a second session. The sequence needs autocommit to
 * start on, an uncommitted insert to be visible only to its own session, rollback to discard it,
 * commit to publish it, and autocommit turned back on to publish each statement at once.
 */
package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Autocommit on and off, commit and rollback, seen from a second session. */
class TransactionTest extends StandInFixture {
    @Test
    void commitAndRollbackWithAutocommitOff() throws Exception {
        try (Connection c = connect(""); Connection other = connect(""); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE TX_T (ID INT)");
            assertTrue(c.getAutoCommit());
            c.setAutoCommit(false);
            assertFalse(c.getAutoCommit());
            st.executeUpdate("INSERT INTO TX_T VALUES (1)");
            assertEquals(1, count(c));
            assertEquals(0, count(other));
            c.rollback();
            assertEquals(0, count(c));
            st.executeUpdate("INSERT INTO TX_T VALUES (2)");
            c.commit();
            assertEquals(1, count(other));
            c.setAutoCommit(true);
            assertTrue(c.getAutoCommit());
            st.executeUpdate("INSERT INTO TX_T VALUES (3)");
            assertEquals(2, count(other));
        }
    }

    /**
     * Counts TX_T rows as seen by the given connection's session.
     */
    private static int count(Connection c) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TX_T")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
