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

import standin.SnowflakeStandIn;

/** Job 11: UseAsyncQuery with AsyncQueryTimeout, Statement.cancel and the query timeout. */
class AsyncTest {
    @Test
    void asyncQueriesTimeoutsAndCancel() throws Exception {
        SnowflakeStandIn service = SnowflakeStandIn.start(0);
        String url = StandInFixture.url(service) + ";AsyncQueryInterval=100";
        try (Connection c = DriverManager.getConnection(url + ";UseAsyncQuery=true;AsyncQueryTimeout=1");
             Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM NUMBERS")) {
                assertTrue(rs.next());
                assertEquals(500, rs.getInt(1));
            }
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT SYSTEM$WAIT(20)"));
            assertTrue(e.getMessage().contains("expired"), e.getMessage());
            long start = System.currentTimeMillis();
            st.executeQuery("SELECT 1").close();
            assertTrue(System.currentTimeMillis() - start < 5000, "the expired query was aborted");
        }
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            CompletableFuture<ResultSet> run = CompletableFuture.supplyAsync(() -> {
                try {
                    return st.executeQuery("SELECT SYSTEM$WAIT(30)");
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
            Thread.sleep(1500);
            st.cancel();
            ExecutionException e = assertThrows(ExecutionException.class, run::get);
            assertEquals(604, assertInstanceOf(SQLException.class, e.getCause().getCause()).getErrorCode());
            st.setQueryTimeout(1);
            assertThrows(SQLTimeoutException.class, () -> st.executeQuery("SELECT SYSTEM$WAIT(30)"));
        } finally {
            service.stop();
        }
    }
}
