// Stand-in for the Snowflake service, used by the tests and the README example: not the real service.
package standin;

/** An error answered in the service's shape: code (e.g. "002003"), SQL state and message. */
public class SfError extends Exception {
    public final String code;
    public final String sqlState;

    public SfError(String code, String sqlState, String message) {
        super(message);
        this.code = code;
        this.sqlState = sqlState;
    }

    static SfError notExist(String what) {
        return new SfError("002003", "02000", "SQL compilation error:\n" + what + " does not exist or not authorized.");
    }

    static SfError cannotPerform() {
        return new SfError("002043", "02000", "SQL compilation error:\nObject does not exist, or operation cannot be performed.");
    }

    /** Maps an H2 error to the service's code for the same situation. */
    static SfError fromSql(java.sql.SQLException e) {
        String msg = e.getMessage();
        int statementAt = msg.indexOf("; SQL statement:");
        if (statementAt > 0) {
            msg = msg.substring(0, statementAt);
        }
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("\"([^\"]+)\" not found").matcher(msg);
        String object = name.find() ? name.group(1) : null;
        switch (e.getErrorCode()) {
            case 42101: // table already exists
            case 42111: // index exists
            case 90078: // schema exists
                return new SfError("002002", "42710", "SQL compilation error:\n" + msg);
            case 42102: // table not found
            case 42103:
            case 42104:
                return object == null ? new SfError("002003", "42S02", "SQL compilation error:\n" + msg)
                    : new SfError("002003", "42S02", "SQL compilation error:\nObject '" + object + "' does not exist or not authorized.");
            case 90079: // schema not found
                return object == null ? new SfError("002003", "02000", "SQL compilation error:\n" + msg)
                    : new SfError("002003", "02000", "SQL compilation error:\nSchema '" + object + "' does not exist or not authorized.");
            case 90022: // function not found
            case 90077:
                return new SfError("002140", "42601", "SQL compilation error:\nUnknown function " + (object == null ? msg : object));
            case 42122: // column not found
                return new SfError("000904", "42000", "SQL compilation error: error line 0 at position 0\ninvalid identifier '"
                    + (object == null ? msg : object) + "'");
            case 42000: // syntax
            case 42001:
                return new SfError("001003", "42000", "SQL compilation error:\nsyntax error " + msg);
            case 57014: // cancelled
                return new SfError("000604", "57014", "SQL execution canceled");
            case 23502: // null not allowed
                return new SfError("100072", "22000", "NULL result in a non-nullable column");
            case 23505: // unique
            case 23503: // referential
            case 23506:
            case 23513:
                return new SfError("100090", "23000", msg);
            case 22018: // data conversion
            case 22007:
                return new SfError("100038", "22018", msg);
            case 22001: // too long
                return new SfError("100074", "22000", msg);
            case 90006: // sequence / null
            default:
                return new SfError("100000", e.getSQLState() == null ? "XX000" : e.getSQLState(), msg);
        }
    }
}
