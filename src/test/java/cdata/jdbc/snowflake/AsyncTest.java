/*
 * Runs the Snowflake JDBC driver against the StandInFixture server to check async query polling,
 * AsyncQueryTimeout, Statement.cancel, setQueryTimeout and async query recovery. Each test opens
 * its own connections from the fixture URL plus connection options and closes them in
 * try-with-resources.
 */
package cdata.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

/** UseAsyncQuery with AsyncQueryTimeout, Statement.cancel and the query timeout. */
class AsyncTest extends StandInFixture {
    @Test
    void asyncQueriesTimeoutsAndCancel() throws Exception {
        // A 100 ms poll interval keeps the waits short.
        String url = url(standIn) + ";AsyncQueryInterval=100";
        try (Connection c = DriverManager.getConnection(url + ";UseAsyncQuery=true;AsyncQueryTimeout=1");
             Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM NUMBERS")) {
                assertTrue(rs.next());
                assertEquals(500, rs.getInt(1));
            }
            // The one-second async timeout expires before SYSTEM$WAIT(20) ends, and the driver
            // reports it with a message containing "expired".
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT SYSTEM$WAIT(20)"));
            assertTrue(e.getMessage().contains("expired"), e.getMessage());
            long start = System.currentTimeMillis();
            st.executeQuery("SELECT 1").close();
            // The next query returning within five seconds shows the expired query no longer
            // blocks the statement.
            assertTrue(System.currentTimeMillis() - start < 5000, "the expired query was aborted");
        }
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            // executeQuery blocks, so it runs on another thread while this thread cancels it; the
            // checked SQLException is wrapped to fit supplyAsync.
            CompletableFuture<ResultSet> run = CompletableFuture.supplyAsync(() -> {
                try {
                    return st.executeQuery("SELECT SYSTEM$WAIT(30)");
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
            // The pause lets the query start before cancel is sent.
            Thread.sleep(1500);
            st.cancel();
            ExecutionException e = assertThrows(ExecutionException.class, run::get);
            // The cause chain is ExecutionException, then the RuntimeException wrapper, then the
            // driver's SQLException with error code 604.
            assertEquals(604, assertInstanceOf(SQLException.class, e.getCause().getCause()).getErrorCode());
            st.setQueryTimeout(1);
            assertThrows(SQLTimeoutException.class, () -> st.executeQuery("SELECT SYSTEM$WAIT(30)"));
        }
    }

    /** AttemptRecoveryAsyncQuery: a finished query leaves nothing to recover, so running it again sees a new row. */
    @Test
    void finishedQueryIsNotRecovered() throws Exception {
        // DML goes through a second plain connection, so inserts stay apart from the async
        // statement under test.
        try (Connection c = connect(";AsyncQueryInterval=100;UseAsyncQuery=true;Other='AttemptRecoveryAsyncQuery=true'");
             Connection other = connect(""); Statement st = c.createStatement(); Statement dml = other.createStatement()) {
            dml.execute("CREATE TABLE RECOVERY_T (ID INT)");
            for (int i = 0; i < 2; i++) {
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM RECOVERY_T")) {
                    assertTrue(rs.next());
                    // Each pass counts before its insert, so a second count of 1 shows the
                    // finished first query was run anew rather than recovered.
                    assertEquals(i, rs.getInt(1));
                }
                dml.executeUpdate("INSERT INTO RECOVERY_T VALUES (1)");
            }
        }
    }

    @Test
    void queryTimeoutWithoutArrow() throws Exception {
        // The query timeout must still apply when Arrow results are switched off.
        try (Connection c = connect(";EnableArrow=false"); Statement st = c.createStatement()) {
            st.setQueryTimeout(1);
            assertThrows(SQLTimeoutException.class, () -> st.executeQuery("SELECT SYSTEM$WAIT(8)"));
        }
    }
}
