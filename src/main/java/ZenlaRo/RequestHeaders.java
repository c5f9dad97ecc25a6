package ZenlaRo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra request headers, in the order they were set; names match without regard to case.
 */
public class RequestHeaders
{
    private final Map<String, String[]> headers = new LinkedHashMap<String, String[]>();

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
