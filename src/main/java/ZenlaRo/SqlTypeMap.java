package ZenlaRo;

/**
 * Maps a type name (INT, BIGINT, DECIMAL, STRING, ...) to its java.sql.Types code.
 */
public class SqlTypeMap {
    public static int toSqlType(String typeName) {
        throw new UnsupportedOperationException("map a type name to its java.sql.Types code");
    }
}
