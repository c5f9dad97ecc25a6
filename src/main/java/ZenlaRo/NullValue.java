package ZenlaRo;

/**
 * Marks a JSON null in the key/value lists that toJson and toJsonObject write.
 */
public class NullValue
{
    @Override
    public String toString()
    {
        return "null";
    }
}
