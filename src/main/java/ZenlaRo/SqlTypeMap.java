package ZenlaRo;

import java.sql.Types;

/**
 * Maps a type name (INT, BIGINT, DECIMAL, STRING, ...) to its java.sql.Types code.
 */
public class SqlTypeMap {
    /** The names BaseStatement.setColumnMetadata gives; OTHER for any other name. */
    public static int toSqlType(String typeName) {
        switch (typeName == null ? "" : typeName.toUpperCase()) {
            case "TINYINT": return Types.TINYINT;
            case "SMALLINT": return Types.SMALLINT;
            case "INT": case "INTEGER": return Types.INTEGER;
            case "BIGINT": return Types.BIGINT;
            case "DECIMAL": case "NUMBER": return Types.DECIMAL;
            case "DOUBLE": return Types.DOUBLE;
            case "CHAR": return Types.CHAR;
            case "VARCHAR": case "TEXT": case "STRING": return Types.VARCHAR;
            case "BINARY": return Types.BINARY;
            case "DATE": return Types.DATE;
            case "TIME": return Types.TIME;
            case "TIMESTAMP": return Types.TIMESTAMP;
            case "BOOLEAN": return Types.BOOLEAN;
            default: return Types.OTHER;
        }
    }
}
