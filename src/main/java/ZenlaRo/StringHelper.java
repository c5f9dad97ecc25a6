package ZenlaRo;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * String helpers shared by every part of the driver. All of them are null-safe: a null input
 * gives the default (or false, or null) instead of an exception.
 */
public final class StringHelper
{
    /** Text that replaces the value of a secret property in logs. */
    public static final String MASK = "********";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringHelper()
    {
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public static String defaultIfNull(String s, String defaultValue)
    {
        return s == null ? defaultValue : s;
    }

    public static String defaultIfEmpty(String s, String defaultValue)
    {
        return isNullOrEmpty(s) ? defaultValue : s;
    }

    /** True when both are null or both are equal without regard to case. */
    public static boolean equalsIgnoreCase(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEqual(String a, String b, boolean ignoreCase)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase)
    {
        if (s == null || prefix == null)
        {
            return false;
        }
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean contains(String s, String part, boolean ignoreCase)
    {
        if (s == null || part == null)
        {
            return false;
        }
        return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
    }

    /** Index of the first entry equal to value without regard to case, or -1. */
    public static int indexOf(String[] values, String value)
    {
        if (values == null)
        {
            return -1;
        }
        for (int i = 0; i < values.length; i++)
        {
            if (equalsIgnoreCase(values[i], value))
            {
                return i;
            }
        }
        return -1;
    }

    /** Replaces every occurrence of the literal text oldText. */
    public static String replace(String s, String oldText, String newText)
    {
        if (s == null || isNullOrEmpty(oldText))
        {
            return s;
        }
        return s.replace(oldText, newText == null ? "" : newText);
    }

    /** Splits at the literal separator, keeping empty parts. */
    public static String[] split(String s, String separator)
    {
        return split(s, false, separator);
    }

    /**
     * Splits at the literal separator. With trim set every part is trimmed and empty parts are
     * dropped, so "A  NUMBER" split at " " gives {"A", "NUMBER"}.
     */
    public static String[] split(String s, boolean trim, String separator)
    {
        if (s == null)
        {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int at;
        while (!isNullOrEmpty(separator) && (at = s.indexOf(separator, start)) >= 0)
        {
            addPart(parts, s.substring(start, at), trim);
            start = at + separator.length();
        }
        addPart(parts, s.substring(start), trim);
        return parts.toArray(new String[0]);
    }

    private static void addPart(List<String> parts, String part, boolean trim)
    {
        if (trim)
        {
            part = part.trim();
            if (part.isEmpty())
            {
                return;
            }
        }
        parts.add(part);
    }

    /**
     * Fills the 0-based placeholders {0}, {1}, ... with the arguments by plain substitution
     * (quotes and braces in the text stay as written). A placeholder without an argument stays.
     */
    public static String format(String pattern, String[] args)
    {
        return format(pattern, (Object[]) args);
    }

    /** format with arguments of any type, written with String.valueOf. */
    public static String format(String pattern, Object... args)
    {
        if (pattern == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        int i = 0;
        while (i < pattern.length())
        {
            char ch = pattern.charAt(i);
            if (ch == '{' && args != null)
            {
                int close = pattern.indexOf('}', i + 1);
                if (close > i + 1)
                {
                    int n = parseInt(pattern.substring(i + 1, close), -1);
                    if (n >= 0 && n < args.length && isDigits(pattern, i + 1, close))
                    {
                        sb.append(String.valueOf(args[n]));
                        i = close + 1;
                        continue;
                    }
                }
            }
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }

    private static boolean isDigits(String s, int from, int to)
    {
        for (int i = from; i < to; i++)
        {
            if (!Character.isDigit(s.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** format with a single argument. */
    public static String formatValue(String pattern, String value)
    {
        return format(pattern, value);
    }

    /**
     * Escapes a value for use inside a JSON string: quotes, backslashes and control characters.
     * With quote set the result is also wrapped in double quotes. Null stays null.
     */
    public static String escape(String s, boolean quote)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        if (quote)
        {
            sb.append('"');
        }
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (ch < 32)
                    {
                        sb.append("\\u00").append(HEX[ch >> 4]).append(HEX[ch & 15]);
                    }
                    else
                    {
                        sb.append(ch);
                    }
            }
        }
        if (quote)
        {
            sb.append('"');
        }
        return sb.toString();
    }

    /**
     * Cleans a value read from JSON: surrounding double quotes are removed, and with nullAsNull
     * set the text "null" (any case) becomes null.
     */
    public static String cleanValue(String value, boolean nullAsNull)
    {
        if (value == null)
        {
            return null;
        }
        String v = value.trim();
        if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"')
        {
            v = v.substring(1, v.length() - 1);
        }
        if (nullAsNull && v.equalsIgnoreCase("null"))
        {
            return null;
        }
        return v;
    }

    /** Trimmed and upper case; null gives "". */
    public static String normalize(String s)
    {
        return s == null ? "" : s.trim().toUpperCase();
    }

    /**
     * Compares two type names without regard to case or a size suffix: "NUMBER(38,0)" matches
     * "number".
     */
    public static boolean matchesTypeName(String type, String name)
    {
        if (type == null || name == null)
        {
            return false;
        }
        return stripSize(type).equalsIgnoreCase(stripSize(name));
    }

    private static String stripSize(String type)
    {
        int p = type.indexOf('(');
        return (p >= 0 ? type.substring(0, p) : type).trim();
    }

    public static int parseInt(String s, int defaultValue)
    {
        if (s == null)
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static long parseLong(String s, long defaultValue)
    {
        if (s == null)
        {
            return defaultValue;
        }
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static short parseShort(String s, short defaultValue)
    {
        if (s == null)
        {
            return defaultValue;
        }
        try
        {
            return Short.parseShort(s.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * true/yes/on/1 and false/no/off/0 in any case; anything else (null too) gives the default.
     */
    public static boolean toBoolean(String s, boolean defaultValue)
    {
        if (s == null)
        {
            return defaultValue;
        }
        String v = s.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1"))
        {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0"))
        {
            return false;
        }
        return defaultValue;
    }

    public static String booleanToString(boolean b)
    {
        return b ? "true" : "false";
    }

    public static String intToString(int i)
    {
        return Integer.toString(i);
    }

    public static String longToString(long l)
    {
        return Long.toString(l);
    }

    /** Plain digits, never an exponent. */
    public static String decimalToString(BigDecimal d)
    {
        return d == null ? null : d.toPlainString();
    }

    public static String asString(Object o)
    {
        return o == null ? null : o.toString();
    }

    /** "YES" when the column reports an auto-increment setting, otherwise "NO". */
    public static String toAutoIncrementFlag(String autoIncrement)
    {
        return isNullOrEmpty(autoIncrement) ? "NO" : "YES";
    }

    /** The message of an exception, or its class name when it has none. */
    public static String errorMessage(Throwable e)
    {
        if (e == null)
        {
            return "";
        }
        String m = e.getMessage();
        return m != null ? m : e.getClass().getName();
    }

    /** Whether e or one of its causes is of the given class. */
    public static boolean isInstance(Throwable e, Class<?> type)
    {
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (type.isInstance(t))
            {
                return true;
            }
            if (t.getCause() == t)
            {
                break;
            }
        }
        return false;
    }

    /** Whether one of the causes of e (not e itself) is of the given class. */
    public static boolean hasCause(Throwable e, Class<?> type)
    {
        return e != null && isInstance(e.getCause(), type);
    }

    /** Hex digits of the character, at least width of them. */
    public static String toHex(char ch, int width, boolean upperCase)
    {
        String h = Integer.toHexString(ch);
        StringBuilder sb = new StringBuilder();
        for (int i = h.length(); i < width; i++)
        {
            sb.append('0');
        }
        sb.append(h);
        return upperCase ? sb.toString().toUpperCase() : sb.toString();
    }

    /** Hex encoding of the bytes, as ASCII bytes (two per input byte). */
    public static byte[] encodeBytes(byte[] data, boolean upperCase)
    {
        if (data == null)
        {
            return new byte[0];
        }
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++)
        {
            int b = data[i] & 0xff;
            out[2 * i] = (byte) hexDigit(b >> 4, upperCase);
            out[2 * i + 1] = (byte) hexDigit(b & 15, upperCase);
        }
        return out;
    }

    private static char hexDigit(int v, boolean upperCase)
    {
        char c = HEX[v];
        return upperCase ? Character.toUpperCase(c) : c;
    }

    public static byte[] base64Decode(String s)
    {
        if (s == null)
        {
            return new byte[0];
        }
        return Base64.getMimeDecoder().decode(s);
    }

    public static String newString(byte[] data, String charset)
    {
        return data == null ? null : new String(data, Charset.forName(charset));
    }

    /** UTF-8 bytes of the text. */
    public static byte[] toBytes(String s)
    {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s, String charset)
    {
        return s == null ? new byte[0] : s.getBytes(Charset.forName(charset));
    }

    public static String readFile(String path, String charset) throws SnowflakeException
    {
        try
        {
            return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(charset));
        }
        catch (IOException e)
        {
            throw new SnowflakeException("CoreException", errorMessage(e), e);
        }
    }

    public static String getSystemProperty(String name, String defaultValue)
    {
        try
        {
            return System.getProperty(name, defaultValue);
        }
        catch (SecurityException e)
        {
            return defaultValue;
        }
    }

    /** The temporary directory, ending with the path separator. */
    public static String getTempDirectory()
    {
        String dir = System.getProperty("java.io.tmpdir");
        if (!dir.endsWith(File.separator))
        {
            dir += File.separator;
        }
        return dir;
    }

    public static String combinePath(String directory, String name)
    {
        if (isNullOrEmpty(directory))
        {
            return name;
        }
        return new File(directory, name).getPath();
    }

    /** The text after the last dot of the file name, without the dot; "" when there is none. */
    public static String getFileExtension(String fileName)
    {
        if (fileName == null)
        {
            return "";
        }
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** A timestamp for file names: yyyyMMddHHmmssSSS in the local zone. */
    public static String formatTimestamp(long millis)
    {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(millis));
    }

    /**
     * Copies every value of every name from source to target. With append set the values are
     * added to those the target already has; otherwise they replace them.
     */
    public static void copyParameters(LoginParameters source, LoginParameters target, boolean append)
    {
        if (source == null || target == null)
        {
            return;
        }
        for (String name : source.names())
        {
            int n = source.count(name);
            for (int i = 0; i < n; i++)
            {
                if (i == 0 && !append)
                {
                    target.set(name, source.getAt(name, i));
                }
                else
                {
                    target.add(name, source.getAt(name, i));
                }
            }
        }
    }

    /**
     * The value to log for a property: MASK when the property is secret, else the value. The mask
     * settings are a comma-separated list of secret property names; names are compared without
     * regard to case, spaces or underscores. An empty value stays empty.
     */
    public static String maskValue(String key, String value, String maskSettings)
    {
        if (isNullOrEmpty(value) || isNullOrEmpty(key) || maskSettings == null)
        {
            return value;
        }
        String k = propertyKey(key);
        for (String name : split(maskSettings, true, ","))
        {
            if (propertyKey(name).equals(k))
            {
                return MASK;
            }
        }
        return value;
    }

    private static String propertyKey(String name)
    {
        return name.replace(" ", "").replace("_", "").toLowerCase();
    }
}
