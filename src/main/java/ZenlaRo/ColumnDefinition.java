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
}
