/*
 * A JDBC Statement whose behavior all comes from CoreStatement.
 */
package cdata.jdbc.snowflake;

import ZenlaRo.CoreStatement;
import ZenlaRo.CoreConnection;

import java.sql.SQLException;
import java.sql.Statement;

public class SnowflakeStatement extends CoreStatement implements Statement {
    public SnowflakeStatement(CoreConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Inserts the fixed value 2 before forwarding the three result set settings unchanged.
        super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
}
