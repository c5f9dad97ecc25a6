/*
 * Turns a JDBC type code and an optional length, precision and scale into a TypeSizeInfo of column
 * size, decimal digits and character octet length. Types whose size doesn't vary get fixed values,
 * and a missing size falls back to a per-type default.
 */
package ZenlaRo;

import java.sql.Types;

/**
 * Computes the sizes metadata reports for a JDBC type from its length, precision and scale (-1 when
 * not known; then the type's largest size is reported).
 */
public class SizeInfoFactory {
    /** Snowflake's largest VARCHAR length and BINARY byte length. */
    public static final int MAX_LENGTH = 16777216;

    public TypeSizeInfo createSizeInfo(int jdbcType, int length, int precision, int scale) {
        switch (jdbcType) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: {
                // A length of 0 or -1 means unknown and gives MAX_LENGTH. The octet length is four
                // times the size, capped at MAX_LENGTH: length 100 gives 100 and 400, and an
                // unknown length gives 16777216 for both.
                int size = length > 0 ? length : MAX_LENGTH;
                // The product is taken in long so a length above about 536 million can't overflow
                // int before the cap is applied.
                return new TypeSizeInfo(size, 0, (int) Math.min(4L * size, MAX_LENGTH));
            }
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: {
                // With no length, binary defaults to half of MAX_LENGTH, 8388608 bytes, and the
                // octet length equals the size.
                int size = length > 0 ? length : MAX_LENGTH / 2;
                return new TypeSizeInfo(size, 0, size);
            }
            case Types.DECIMAL: case Types.NUMERIC:
                // A negative scale, such as the -1 for unknown, is reported as 0.
                return new TypeSizeInfo(precision > 0 ? precision : 38, Math.max(scale, 0), 0);
            case Types.BIGINT: return new TypeSizeInfo(precision > 0 ? precision : 19, 0, 0);
            case Types.INTEGER: return new TypeSizeInfo(10, 0, 0);
            case Types.SMALLINT: return new TypeSizeInfo(5, 0, 0);
            case Types.TINYINT: return new TypeSizeInfo(3, 0, 0);
            case Types.DOUBLE: case Types.FLOAT: return new TypeSizeInfo(15, 0, 0);
            case Types.REAL: return new TypeSizeInfo(7, 0, 0);
            case Types.BOOLEAN: case Types.BIT: return new TypeSizeInfo(1, 0, 0);
            case Types.DATE: return new TypeSizeInfo(10, 0, 0);
            case Types.TIME: return new TypeSizeInfo(18, 9, 0);
            case Types.TIMESTAMP: return new TypeSizeInfo(29, 9, 0);
            case Types.TIMESTAMP_WITH_TIMEZONE: return new TypeSizeInfo(35, 9, 0);
            // Unlisted types keep a positive length and otherwise report size 0.
            default: return new TypeSizeInfo(length > 0 ? length : 0, Math.max(scale, 0), 0);
        }
    }
}
