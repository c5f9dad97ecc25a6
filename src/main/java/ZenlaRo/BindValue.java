package ZenlaRo;

import java.math.BigDecimal;

/**
 * A value bound to a statement parameter: its name (the 1-based position for '?'), its JDBC type
 * (java.sql.Types) and its value (null for SQL NULL).
 */
class BindValue implements Cloneable
{
    private final String name;
    private final int type;
    private final Object value;

    public BindValue(String name, int type, Object value)
    {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    /** The value as text: null for null, plain notation for decimals. */
    public String getStringValue()
    {
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return ((BigDecimal)value).toPlainString();
        return value.toString();
    }

    @Override
    public BindValue clone() throws CloneNotSupportedException
    {
        return (BindValue)super.clone();
    }
}
