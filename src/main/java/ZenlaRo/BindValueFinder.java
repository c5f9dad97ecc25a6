package ZenlaRo;

/**
 * Looks a bound value up by its parameter name.
 */
class BindValueFinder
{
    /**
     * The value named name (an exact match first, else ignoring case); a value without a name
     * answers to its 1-based position ("1" is the first value). Null when none matches.
     */
    public static BindValue find(BindValueList values, String name)
    {
        if (values == null || name == null)
            return null;
        for (BindValue value : values)
        {
            if (value != null && name.equals(value.getName()))
                return value;
        }
        for (BindValue value : values)
        {
            if (value != null && name.equalsIgnoreCase(value.getName()))
                return value;
        }
        int position = StringHelper.parseInt(name, 0);
        if (position >= 1 && position <= values.size())
        {
            BindValue value = values.get(position - 1);
            if (value != null && value.getName() == null)
                return value;
        }
        return null;
    }
}
