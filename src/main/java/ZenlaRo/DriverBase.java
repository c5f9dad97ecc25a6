package ZenlaRo;

import java.sql.SQLException;
import java.util.Set;

/**
 * What the driver class shares with any other driver of this code: checking property names.
 */
public abstract class DriverBase {
    protected DriverBase() throws SQLException {
    }

    /**
     * Refuses a property name the driver does not know. Both sides are in normalised form (lower
     * case, no spaces or underscores).
     */
    protected void verifyPropertyName(Set<String> knownNames, String name) throws SQLException {
        if (!knownNames.contains(name)) {
            throw new SQLException("The connection property '" + name + "' is not recognized.", "HY024");
        }
    }
}
