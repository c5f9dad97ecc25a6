package ZenlaRo;

import java.sql.SQLException;

/**
 * Helpers for the JDBC entry points.
 */
public final class JdbcUtil
{
    private JdbcUtil()
    {
    }

    /**
     * The settings part of a URL (what follows "jdbc:snowflake:") as a connection string,
     * "name=value;name=value": trimmed, without empty entries at its ends; null gives "".
     */
    public static String toConnectionString(String urlTail)
    {
        if (urlTail == null)
        {
            return "";
        }
        String s = urlTail.trim();
        while (s.startsWith(";"))
        {
            s = s.substring(1).trim();
        }
        while (s.endsWith(";"))
        {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    /** The SQLException handed to JDBC callers for an error message. */
    public static SQLException createException(String message)
    {
        return new SQLException(message == null ? "Unknown error." : message);
    }
}
