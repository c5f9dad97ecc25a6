package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a result or of a table: where it comes from, its JDBC type and sizes, its flags and
 * extra name/value properties (such as sf_internaltype, the Snowflake type name).
 */
public class ColumnMetadata {
    private final int index;
    private final String catalog;
    private final String schema;
    private final String table;
    private final String columnName;
    private final int dataType;
    private final int bufferLength;
    private final int columnSize;
    private final int decimalDigits;
    private final int charOctetLength;
    private final boolean autoIncrement;
    private final boolean readOnly;
    private final boolean hidden;
    private final boolean nullable;
    private final boolean generated;
    private final boolean primaryKey;
    private final boolean identity;
    private final String remark;
    private final String label;
    /** Alternating names and values. */
    private final List properties;

    public ColumnMetadata(int index, String catalog, String schema, String table, String columnName, int dataType,
                          int bufferLength, int columnSize, int decimalDigits, int charOctetLength,
                          boolean autoIncrement, boolean readOnly, boolean hidden, boolean nullable,
                          boolean generated, boolean primaryKey, boolean identity,
                          String remark, String label, List properties) {
        this.index = index;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.columnName = columnName;
        this.dataType = dataType;
        this.bufferLength = bufferLength;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.charOctetLength = charOctetLength;
        this.autoIncrement = autoIncrement;
        this.readOnly = readOnly;
        this.hidden = hidden;
        this.nullable = nullable;
        this.generated = generated;
        this.primaryKey = primaryKey;
        this.identity = identity;
        this.remark = remark;
        this.label = label;
        this.properties = properties == null ? new ArrayList() : properties;
    }

    /** 0-based position of the column. */
    public int getIndex() { return index; }
    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }
    public String getColumnName() { return columnName; }
    /** The label, or the column name when no label was given. */
    public String getLabel() { return StringHelper.isNullOrEmpty(label) ? columnName : label; }
    /** The java.sql.Types code. */
    public int getDataType() { return dataType; }
    public int getBufferLength() { return bufferLength; }
    public int getColumnSize() { return columnSize; }
    public int getDecimalDigits() { return decimalDigits; }
    public int getCharOctetLength() { return charOctetLength; }
    public boolean isAutoIncrement() { return autoIncrement; }
    public boolean isReadOnly() { return readOnly; }
    public boolean isHidden() { return hidden; }
    public boolean isNullable() { return nullable; }
    public boolean isGenerated() { return generated; }
    public boolean isPrimaryKey() { return primaryKey; }
    public boolean isIdentity() { return identity; }
    public String getRemark() { return remark; }
    public List getProperties() { return properties; }

    /** The value of the named extra property (names compared ignoring case), or null. */
    public String getProperty(String name) {
        for (int i = 0; i + 1 < properties.size(); i += 2) {
            if (StringHelper.equalsIgnoreCase((String) properties.get(i), name)) {
                Object value = properties.get(i + 1);
                return value == null ? null : value.toString();
            }
        }
        return null;
    }

    /** The Snowflake type name (property sf_internaltype), such as FIXED, TEXT or TIMESTAMP_NTZ. */
    public String getTypeName() {
        return getProperty("sf_internaltype");
    }
}
