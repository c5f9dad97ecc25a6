package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/** Collects one rowtype entry of a query response (QueryExecutor.parseRowTypes) and builds its ColumnMetadata. */
public class ColumnMetadataBuilder {
    public String columnName;
    public String catalogName;
    public String schemaName;
    public String tableName;
    public String collation;
    /** The Snowflake type name, such as FIXED, TEXT or TIMESTAMP_NTZ. */
    public String typeName;
    public int byteLength;
    public int length;
    public int precision;
    public int scale;
    public boolean nullable = true;

    public ColumnMetadata build(int index, boolean jdbcTreatDecimalAsInt, boolean downcastNumbers) {
        int jdbcType = QueryExecutor.mapSnowflakeTypeToJdbc(typeName, precision, scale, jdbcTreatDecimalAsInt, downcastNumbers);
        // Text and binary columns are sized by length; numbers, times and timestamps by precision.
        int columnSize = length > 0 ? length : precision;
        List properties = new ArrayList();
        properties.add("sf_internaltype");
        properties.add(typeName);
        if (!StringHelper.isNullOrEmpty(collation) && !StringHelper.equalsIgnoreCase(collation, "null")) {
            properties.add("sf_collation");
            properties.add(collation);
        }
        return new ColumnMetadata(index, catalogName, schemaName, tableName, columnName, jdbcType, 0, columnSize,
                scale, byteLength, false, true, false, nullable, false, false, false, null, columnName, properties);
    }
}
