/*
 * Answers JDBC column-metadata questions from an array of ColumnMetadata, one entry per result
 * column. Each per-column method first calls the private column lookup, so an index outside
 * 1..count raises a SQLException, even where the answer itself is fixed. The lookup's fields are
 * then translated for JDBC callers: type codes become Java class names and signedness, stored type
 * names become the names callers expect, nullability becomes the ResultSetMetaData constants, and
 * null table, schema and catalog names become empty strings.
 */
package ZenlaRo;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

/** ResultSetMetaData over the ColumnMetadata of a result; columns are 1-based here. */
public class CoreResultSetMetaData implements ResultSetMetaData {
    /**
     * Held exactly as passed to the constructor; array index 0 describes JDBC column 1, so the
     * array's length is the column count.
     */
    private final ColumnMetadata[] columns;

    public CoreResultSetMetaData(ColumnMetadata[] columns) {
        this.columns = columns;
    }

    /**
     * Maps a 1-based JDBC index onto the array. With three columns, index 3 reads columns[2],
     * while 0 or 4 throws a SQLException that names the bad index.
     */
    private ColumnMetadata column(int column) throws SQLException {
        if (column < 1 || column > columns.length) {
            throw new SQLException("Column index " + column + " is out of range.");
        }
        return columns[column - 1];
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return column(column).getColumnName();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return column(column).getLabel();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return column(column).getDataType();
    }

    /** The Snowflake type name (FIXED as NUMBER, TEXT as VARCHAR, REAL as DOUBLE), else the JDBC name. */
    @Override
    public String getColumnTypeName(int column) throws SQLException {
        ColumnMetadata c = column(column);
        String type = c.getTypeName();
        // A null or empty stored name falls back to the JDBC name of the numeric code, so
        // Types.INTEGER gives "INTEGER". A code that JDBCType.valueOf rejects gives "VARCHAR"
        // instead of an exception.
        if (StringHelper.isNullOrEmpty(type)) {
            try {
                return JDBCType.valueOf(c.getDataType()).getName();
            } catch (IllegalArgumentException unknown) {
                return "VARCHAR";
            }
        }
        // Upper-casing with Locale.ROOT makes "fixed" and "Fixed" match the same way under any
        // default locale. A name with no rename still comes back upper-cased, so "date" is
        // returned as "DATE".
        type = type.toUpperCase(Locale.ROOT);
        if (type.equals("FIXED")) {
            return "NUMBER";
        }
        if (type.equals("TEXT")) {
            return "VARCHAR";
        }
        if (type.equals("REAL")) {
            return "DOUBLE";
        }
        return type;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        // Any code not listed, CHAR and VARCHAR among them, reports String. REAL maps to Float,
        // while DOUBLE and FLOAT both map to Double.
        switch (column(column).getDataType()) {
            case Types.BIGINT:
                return Long.class.getName();
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Integer.class.getName();
            case Types.DECIMAL:
            case Types.NUMERIC:
                return java.math.BigDecimal.class.getName();
            case Types.DOUBLE:
            case Types.FLOAT:
                return Double.class.getName();
            case Types.REAL:
                return Float.class.getName();
            case Types.BOOLEAN:
            case Types.BIT:
                return Boolean.class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.TIME:
                return java.sql.Time.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return byte[].class.getName();
            default:
                return String.class.getName();
        }
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        // Precision and display size both return the column size, so a column of size 38 reports
        // 38 for each.
        return column(column).getColumnSize();
    }

    @Override
    public int getScale(int column) throws SQLException {
        return column(column).getDecimalDigits();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return column(column).getColumnSize();
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // columnNullableUnknown is never returned; a false flag alone maps to columnNoNulls.
        return column(column).isNullable() ? columnNullable : columnNoNulls;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        // A null name comes back as "" rather than null; the same holds for schema and catalog
        // below.
        return StringHelper.defaultIfNull(column(column).getTable(), "");
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return StringHelper.defaultIfNull(column(column).getSchema(), "");
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return StringHelper.defaultIfNull(column(column).getCatalog(), "");
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return column(column).isAutoIncrement();
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        // Only the VARCHAR and CHAR codes count as case sensitive; every other code, text-like or
        // not, gives false.
        int type = column(column).getDataType();
        return type == Types.VARCHAR || type == Types.CHAR;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        // The lookup runs only to reject a bad index; the answer is true for every valid column.
        column(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        // Only the numeric codes listed are signed; BIT, BOOLEAN, dates, binaries and text give
        // false.
        switch (column(column).getDataType()) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return column(column).isReadOnly();
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        // Always the opposite of isReadOnly for the same column.
        return !column(column).isReadOnly();
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        // Fixed at false for every valid column, after the same index check.
        column(column);
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping goes through the connection's shared helper, so statements and metadata
        // follow one rule.
        return CoreConnection.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
