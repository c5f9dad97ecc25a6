package ZenlaRo;

/**
 * Ready-made JSON text that toJson and toJsonObject write as it is, without quoting.
 */
public class JsonSerializable
{
    private final String json;

    public JsonSerializable(String json)
    {
        this.json = json;
    }

    public String toJson()
    {
        return json;
    }

    @Override
    public String toString()
    {
        return json;
    }
}
