/*
 * Renders a timestamp as text by walking a Snowflake-style format string from left to right. At
 * each position it tests longer tokens before their prefixes and appends the field named by the
 * token, read from the value in the JVM default zone. The Object overload wraps a Date in a
 * SnowflakeTimestamp. For any other value, null included, it throws SnowflakeException.
 */
package ZenlaRo;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a timestamp in the default zone with a Snowflake format string (the session's
 * TIMESTAMP_*_FORMAT parameters): YYYY, YY, MMMM, MON, MM, DD, DY, HH24, HH12, HH, AM/PM, MI, SS,
 * FF0-FF9 (FF alone is FF9), TZH, TZM and "quoted" text. Other characters are copied. An empty
 * format or AUTO means YYYY-MM-DD HH24:MI:SS.FF9.
 */
public class TimestampFormatter {
    private static final String DEFAULT_FORMAT = "YYYY-MM-DD HH24:MI:SS.FF9";

    public TimestampFormatter() {
    }

    /** value is a SnowflakeTimestamp or a java.util.Date. */
    public String format(Object value, String format) throws SnowflakeException {
        if (value instanceof SnowflakeTimestamp) {
            return format((SnowflakeTimestamp) value, format);
        }
        if (value instanceof Date) {
            return format(new SnowflakeTimestamp((Date) value), format);
        }
        throw new SnowflakeException("CoreException", "Couldn't format '" + value + "' as a timestamp.");
    }

    public String format(SnowflakeTimestamp value, String format) {
        if (StringHelper.isNullOrEmpty(format) || StringHelper.equalsIgnoreCase(format, "AUTO")) {
            format = DEFAULT_FORMAT;
        }
        // Fields come from the JVM default zone, so one instant prints different hours under
        // different zones. TZH and TZM print that zone's offset.
        ZonedDateTime t = value.toInstant().atZone(ZoneId.systemDefault());
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < format.length()) {
            // The upper-cased copy makes tokens match in any case. Literal characters and quoted
            // text are copied from format, so they keep their case.
            String rest = format.substring(i).toUpperCase(Locale.ROOT);
            char ch = format.charAt(i);
            if (ch == '"') {
                int end = format.indexOf('"', i + 1);
                // An unclosed quote runs to the end of the format. i then passes the length, which
                // ends the loop.
                if (end < 0) {
                    end = format.length();
                }
                out.append(format, i + 1, end);
                i = end + 1;
            } else if (rest.startsWith("YYYY")) {
                out.append(pad(t.getYear(), 4));
                i += 4;
            } else if (rest.startsWith("YY")) {
                out.append(pad(t.getYear() % 100, 2));
                i += 2;
            } else if (rest.startsWith("MMMM")) {
                out.append(t.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                i += 4;
            } else if (rest.startsWith("MON")) {
                out.append(t.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
                i += 3;
            } else if (rest.startsWith("MM")) {
                out.append(pad(t.getMonthValue(), 2));
                i += 2;
            } else if (rest.startsWith("MI")) {
                out.append(pad(t.getMinute(), 2));
                i += 2;
            } else if (rest.startsWith("DD")) {
                out.append(pad(t.getDayOfMonth(), 2));
                i += 2;
            } else if (rest.startsWith("DY")) {
                out.append(t.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
                i += 2;
            } else if (rest.startsWith("HH24")) {
                out.append(pad(t.getHour(), 2));
                i += 4;
            } else if (rest.startsWith("HH12") || rest.startsWith("HH")) {
                int h = t.getHour() % 12;
                out.append(pad(h == 0 ? 12 : h, 2));
                i += rest.startsWith("HH12") ? 4 : 2;
            } else if (rest.startsWith("AM") || rest.startsWith("PM")) {
                out.append(t.getHour() < 12 ? "AM" : "PM");
                i += 2;
            } else if (rest.startsWith("SS")) {
                out.append(pad(t.getSecond(), 2));
                i += 2;
            } else if (rest.startsWith("FF")) {
                int digits = 9;
                i += 2;
                // One following digit sets the precision. Nanos are padded to nine digits before
                // the cut, so 5,000,000 gives 005000000 and FF3 prints 005. FF0 prints nothing.
                if (i < format.length() && Character.isDigit(format.charAt(i))) {
                    digits = format.charAt(i) - '0';
                    i++;
                }
                out.append(pad(t.getNano(), 9), 0, digits);
            } else if (rest.startsWith("TZH")) {
                // The offset is taken in whole minutes. For -05:30 that is -330, so TZH prints -05
                // and TZM prints 330 % 60 = 30.
                int minutes = t.getOffset().getTotalSeconds() / 60;
                out.append(minutes < 0 ? '-' : '+').append(pad(Math.abs(minutes) / 60, 2));
                i += 3;
            } else if (rest.startsWith("TZM")) {
                out.append(pad(Math.abs(t.getOffset().getTotalSeconds() / 60) % 60, 2));
                i += 3;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Pads with zeros on the left only. A longer value is not cut, so pad(2024, 2) gives 2024.
     */
    private static String pad(int value, int width) {
        String s = Integer.toString(value);
        StringBuilder b = new StringBuilder();
        for (int k = s.length(); k < width; k++) {
            b.append('0');
        }
        return b.append(s).toString();
    }
}
