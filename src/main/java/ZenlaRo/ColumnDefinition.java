package ZenlaRo;

/** A column of a CREATE TABLE statement. */
public class ColumnDefinition {
    public String name;
    public boolean primaryKey;
    /** The Snowflake type name, such as NUMBER or VARCHAR. */
    public String internalType;
    public String precision;
    public String scale;
    /** The column's autoincrement clause as the service reports it; null for none. */
    public String autoIncrement;

    /** A column named name typed as the metadata's column (the service's precision and scale); TEXT without one. */
    static ColumnDefinition of(String name, ColumnMetadata meta) {
        ColumnDefinition column = new ColumnDefinition();
        column.name = name;
        if (meta != null) {
            column.internalType = meta.getTypeName();
            column.precision = meta.getProperty("sf_numeric_precision") != null ? meta.getProperty("sf_numeric_precision") : String.valueOf(meta.getColumnSize());
            column.scale = meta.getProperty("sf_numeric_scale") != null ? meta.getProperty("sf_numeric_scale") : String.valueOf(meta.getDecimalDigits());
        }
        return column;
    }
}
