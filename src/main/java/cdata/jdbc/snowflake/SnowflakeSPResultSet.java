/*
 * Exposes a QueryResult as a JDBC ResultSet, with all behavior inherited from CoreResultSet.
 */
package cdata.jdbc.snowflake;

import ZenlaRo.CoreResultSet;
import ZenlaRo.QueryResult;
import ZenlaRo.CoreConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SnowflakeSPResultSet extends CoreResultSet implements ResultSet {
    /**
     * Package-private, so only code in this package can construct it.
     */
    SnowflakeSPResultSet(QueryResult queryResult, CoreConnection connection) throws SQLException {
        super(queryResult, connection);
    }
}
