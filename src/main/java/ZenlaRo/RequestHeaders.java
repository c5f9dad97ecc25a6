package ZenlaRo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra request headers, in the order they were set; names match without regard to case.
 */
public class RequestHeaders
{
    private final Map<String, String[]> headers = new LinkedHashMap<String, String[]>();

    public RequestHeaders()
    {
    }

    /** Takes every entry of the map (e.g. the chunk headers of a result). */
    public RequestHeaders(Map<String, String> values)
    {
        if (values != null)
        {
            for (Map.Entry<String, String> e : values.entrySet())
            {
                set(e.getKey(), e.getValue());
            }
        }
    }

    public void set(String name, String value)
    {
        headers.put(name.toLowerCase(), new String[] { name, value });
    }

    /** The value of the header, or null. */
    public String get(String name)
    {
        String[] h = headers.get(name == null ? "" : name.toLowerCase());
        return h == null ? null : h[1];
    }

    /** The header names as set. */
    public String[] names()
    {
        String[] names = new String[headers.size()];
        int i = 0;
        for (String[] h : headers.values())
        {
            names[i++] = h[0];
        }
        return names;
    }
}
