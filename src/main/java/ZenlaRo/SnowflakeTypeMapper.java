package ZenlaRo;

/** Snowflake's table kinds and the JDBC table types they report as. */
public final class SnowflakeTypeMapper {
    /** INFORMATION_SCHEMA.TABLES TABLE_TYPE values reported as VIEW. */
    public static final String[] viewTypes = { "VIEW", "MATERIALIZED VIEW" };
    /** INFORMATION_SCHEMA.TABLES TABLE_TYPE values reported as TABLE. */
    public static final String[] tableTypes = { "BASE TABLE", "TEMPORARY TABLE", "EXTERNAL TABLE" };

    private SnowflakeTypeMapper() {
    }

    /**
     * The JDBC table type of a Snowflake table kind (a TABLE_TYPE value or a SHOW OBJECTS kind, where
     * words are joined by '_'): views give VIEW, tables give TABLE, anything else is returned as is.
     */
    public static String toTableType(String type) {
        if (type == null) {
            return null;
        }
        String kind = type.replace('_', ' ');
        if (kind.equalsIgnoreCase("VIEW") || contains(viewTypes, kind)) {
            return "VIEW";
        }
        if (kind.equalsIgnoreCase("TABLE") || contains(tableTypes, kind)) {
            return "TABLE";
        }
        return type;
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
