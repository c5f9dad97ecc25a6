package cdata.jdbc.snowflake;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.SnowflakeStandIn;

/** Starts one stand-in service for a test class and connects to it as the seeded password user. */
abstract class StandInFixture {
    static SnowflakeStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = SnowflakeStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    static Connection connect(String extra) throws SQLException {
        return DriverManager.getConnection(url(standIn) + extra);
    }

    /** The URL of the stand-in's password user, database and schema. */
    static String url(SnowflakeStandIn service) {
        return "jdbc:snowflake:URL=" + service.getUrl()
            + ";User=tester;Password=secret;Account=testaccount;Warehouse=WH;Database=TESTDB;Schema=PUBLIC";
    }
}
