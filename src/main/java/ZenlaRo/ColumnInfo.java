package ZenlaRo;

/** One entry of a result's rowtype as BaseStatement reads it. */
public class ColumnInfo {
    public String name;
    public String database;
    public String schema;
    public String table;
    /** The Snowflake type name, such as FIXED or TEXT. */
    public String type;
    public int byteLength;
    public int length;
    public String scale;
    public String precision;
    public boolean nullable = true;
}
