/*
 * Creates the connection SnowflakeDriver.connect returns, which inherits its behaviour from
 * CoreConnection.
 */
package cdata.jdbc.snowflake;

import ZenlaRo.Connector;
import ZenlaRo.CoreConnection;
import ZenlaRo.CoreResultSet;
import ZenlaRo.QueryResult;

import java.sql.SQLException;

/**
 * The connection SnowflakeDriver.connect returns; everything it does comes from CoreConnection.
 */
public class SnowflakeConnection extends CoreConnection {
    public SnowflakeConnection(Connector connector) throws SQLException {
        super(connector);
    }

    /**
     * Stored-procedure results are wrapped in SnowflakeSPResultSet, which is tied to this
     * connection.
     */
    @Override
    public CoreResultSet createProcedureResultSet(QueryResult result) throws SQLException {
        return new SnowflakeSPResultSet(result, this);
    }
}
