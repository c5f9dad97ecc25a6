package ZenlaRo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bag of named string values. Names are matched without regard to case and keep their first
 * spelling; one name may hold several values (e.g. parametertype/parametervalue). Dotted names
 * such as "data.sessioninfo.warehousename" are plain names here.
 */
public class LoginParameters
{
    private static final class Entry
    {
        final String name;
        final List<String> values = new ArrayList<String>();

        Entry(String name)
        {
            this.name = name;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    private static String key(String name)
    {
        return name == null ? "" : name.toLowerCase();
    }

    /** The first value of the name, or null. */
    public String get(String name)
    {
        Entry e = entries.get(key(name));
        return (e == null || e.values.isEmpty()) ? null : e.values.get(0);
    }

    /** Replaces every value of the name with this one. */
    public void set(String name, String value)
    {
        Entry e = entries.get(key(name));
        if (e == null)
        {
            e = new Entry(name);
            entries.put(key(name), e);
        }
        e.values.clear();
        e.values.add(value);
    }

    /** Adds a value to those the name already holds. */
    public void add(String name, String value)
    {
        Entry e = entries.get(key(name));
        if (e == null)
        {
            e = new Entry(name);
            entries.put(key(name), e);
        }
        e.values.add(value);
    }

    /** How many values the name holds. */
    public int count(String name)
    {
        Entry e = entries.get(key(name));
        return e == null ? 0 : e.values.size();
    }

    /** The value at the 0-based index of the name, or null. */
    public String getAt(String name, int index)
    {
        Entry e = entries.get(key(name));
        return (e == null || index < 0 || index >= e.values.size()) ? null : e.values.get(index);
    }

    /** The names, as first written, in the order they were first set. */
    public String[] names()
    {
        List<String> names = new ArrayList<String>();
        for (Entry e : entries.values())
        {
            names.add(e.name);
        }
        return names.toArray(new String[0]);
    }
}
