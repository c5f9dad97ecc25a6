package ZenlaRo;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads a JSON document (parsed with jackson-databind) and selects nodes by path. Two path forms:
 * <ul>
 * <li>"/json/a/b" with 1-based indexes, either "/json/a[2]" or "/json/a/[2]";</li>
 * <li>"$.a.b[0].c" with 0-based indexes.</li>
 * </ul>
 * A member name matches exactly, or else without regard to case. A value reads as its text: a
 * JSON null as "null", an object or array as its JSON text, a missing node as null.
 */
public class JsonPathReader
{
    public static final int TOKEN_OBJECT = 0;
    public static final int TOKEN_ARRAY = 1;
    public static final int TOKEN_STRING = 2;
    public static final int TOKEN_NUMBER = 3;
    public static final int TOKEN_BOOLEAN = 4;
    public static final int TOKEN_NULL = 5;

    private static final ObjectMapper STRICT = mapper(false);
    private static final ObjectMapper LENIENT = mapper(true);

    private String input;
    private boolean strict = true;
    /** Bit 1 removes the quotes of string values, bit 2 resolves their escapes; 3 does both. */
    private int stringProcessingOptions = 3;
    private JsonNode root;
    private JsonNode selected;

    private static ObjectMapper mapper(boolean lenient)
    {
        JsonMapper.Builder b = JsonMapper.builder()
            .disable(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        if (lenient)
        {
            b.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_SINGLE_QUOTES,
                JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_TRAILING_COMMA,
                JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS, JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS);
        }
        return b.build();
    }

    /** Forgets the document, the selection and the settings. */
    public void reset()
    {
        input = null;
        root = null;
        selected = null;
        strict = true;
        stringProcessingOptions = 3;
    }

    /** Settings as "name=value" pairs separated by ';' or new lines: StringProcessingOptions. */
    public void setConfig(String config)
    {
        for (String pair : StringHelper.split(StringHelper.replace(config, "\n", ";"), true, ";"))
        {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq).trim();
            String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
            if (name.equalsIgnoreCase("StringProcessingOptions"))
            {
                stringProcessingOptions = StringHelper.parseInt(value, 3);
            }
        }
    }

    /** False accepts comments, single quotes, unquoted names and trailing commas. */
    public void setStrict(boolean strict)
    {
        this.strict = strict;
    }

    /** The document is always read whole, so there is nothing to set. */
    public void setLoadFully(boolean loadFully)
    {
    }

    public void setInput(String input)
    {
        this.input = input;
        this.root = null;
        this.selected = null;
    }

    /** Parses the input; the root is selected. Empty input gives an empty document. */
    public void parse() throws SnowflakeException
    {
        selected = null;
        if (StringHelper.isNullOrEmpty(input) || input.trim().isEmpty())
        {
            root = null;
            return;
        }
        try
        {
            root = (strict ? STRICT : LENIENT).readTree(input);
        }
        catch (Exception e)
        {
            throw new SnowflakeException("CoreException", "Invalid JSON: " + StringHelper.errorMessage(e), e);
        }
        selected = root;
    }

    /** Selects the node at the path; nothing is selected when it does not exist. */
    public void setPath(String path)
    {
        selected = find(path);
    }

    public boolean hasPath(String path)
    {
        return find(path) != null;
    }

    /** The selected node's text, "null" for a JSON null, null when nothing is selected. */
    public String getValue()
    {
        return text(selected);
    }

    /** The number of elements (array) or members (object) of the selected node. */
    public int getChildCount()
    {
        return selected == null || !selected.isContainerNode() ? 0 : selected.size();
    }

    /** The name of the 0-based member of the selected object; null for array elements. */
    public String getChildName(int index)
    {
        if (selected == null || !selected.isObject() || index < 0 || index >= selected.size())
        {
            return null;
        }
        Iterator<String> names = selected.fieldNames();
        for (int i = 0; i < index; i++)
        {
            names.next();
        }
        return names.next();
    }

    /** The text of the 0-based child of the selected node. */
    public String getChildValue(int index)
    {
        if (selected == null || !selected.isContainerNode() || index < 0 || index >= selected.size())
        {
            return null;
        }
        Iterator<JsonNode> children = selected.elements();
        for (int i = 0; i < index; i++)
        {
            children.next();
        }
        return text(children.next());
    }

    /** TOKEN_OBJECT (0), TOKEN_ARRAY (1), TOKEN_STRING, TOKEN_NUMBER, TOKEN_BOOLEAN, TOKEN_NULL; -1 when nothing is selected. */
    public int getTokenType()
    {
        if (selected == null)
        {
            return -1;
        }
        if (selected.isObject())
        {
            return TOKEN_OBJECT;
        }
        if (selected.isArray())
        {
            return TOKEN_ARRAY;
        }
        if (selected.isNumber())
        {
            return TOKEN_NUMBER;
        }
        if (selected.isBoolean())
        {
            return TOKEN_BOOLEAN;
        }
        if (selected.isNull())
        {
            return TOKEN_NULL;
        }
        return TOKEN_STRING;
    }

    private String text(JsonNode node)
    {
        if (node == null)
        {
            return null;
        }
        if (node.isTextual())
        {
            return (stringProcessingOptions & 3) == 3 ? node.textValue() : node.toString();
        }
        if (node.isBigDecimal())
        {
            return node.decimalValue().toString();
        }
        if (node.isValueNode())
        {
            return node.asText();
        }
        return node.toString();
    }

    private JsonNode find(String path)
    {
        if (root == null || path == null)
        {
            return null;
        }
        List<Object> steps = parsePath(path.trim());
        if (steps == null)
        {
            return null;
        }
        JsonNode node = root;
        for (Object step : steps)
        {
            if (step instanceof Integer)
            {
                int i = (Integer) step;
                node = node.isArray() && i >= 0 && i < node.size() ? node.get(i) : null;
            }
            else
            {
                node = member(node, (String) step);
            }
            if (node == null)
            {
                return null;
            }
        }
        return node;
    }

    private static JsonNode member(JsonNode node, String name)
    {
        if (!node.isObject())
        {
            return null;
        }
        JsonNode exact = node.get(name);
        if (exact != null)
        {
            return exact;
        }
        Iterator<String> names = node.fieldNames();
        while (names.hasNext())
        {
            String n = names.next();
            if (n.equalsIgnoreCase(name))
            {
                return node.get(n);
            }
        }
        return null;
    }

    /** Steps as member names (String) and 0-based indexes (Integer); null for a bad path. */
    private static List<Object> parsePath(String path)
    {
        List<Object> steps = new ArrayList<Object>();
        if (path.equals("/json") || path.startsWith("/json/") || path.startsWith("/json["))
        {
            String rest = path.substring("/json".length());
            for (String segment : rest.split("/"))
            {
                if (!segment.isEmpty() && !addSegment(steps, segment, 1))
                {
                    return null;
                }
            }
            return steps;
        }
        if (path.startsWith("$"))
        {
            int i = 1;
            while (i < path.length())
            {
                char ch = path.charAt(i);
                if (ch == '.')
                {
                    int end = i + 1;
                    while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[')
                    {
                        end++;
                    }
                    if (end > i + 1)
                    {
                        steps.add(path.substring(i + 1, end));
                    }
                    i = end;
                }
                else if (ch == '[')
                {
                    int end = path.indexOf(']', i);
                    if (end < 0 || !addBracket(steps, path.substring(i + 1, end), 0))
                    {
                        return null;
                    }
                    i = end + 1;
                }
                else
                {
                    return null;
                }
            }
            return steps;
        }
        return null;
    }

    /** A "/json" segment: "name", "name[n]", "[n]" or "name[n][m]" with 1-based indexes. */
    private static boolean addSegment(List<Object> steps, String segment, int base)
    {
        int b = segment.indexOf('[');
        String name = b < 0 ? segment : segment.substring(0, b);
        if (!name.isEmpty())
        {
            steps.add(name);
        }
        while (b >= 0)
        {
            int end = segment.indexOf(']', b);
            if (end < 0 || !addBracket(steps, segment.substring(b + 1, end), base))
            {
                return false;
            }
            b = segment.indexOf('[', end);
        }
        return true;
    }

    /** An index with the given base, or a quoted member name. */
    private static boolean addBracket(List<Object> steps, String inner, int base)
    {
        inner = inner.trim();
        if (inner.length() >= 2 && (inner.charAt(0) == '\'' || inner.charAt(0) == '"'))
        {
            steps.add(inner.substring(1, inner.length() - 1));
            return true;
        }
        int n = StringHelper.parseInt(inner, Integer.MIN_VALUE);
        if (n == Integer.MIN_VALUE)
        {
            return false;
        }
        steps.add(n - base);
        return true;
    }
}
