package ZenlaRo;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time counted in ticks: 100-nanosecond units since 0001-01-01T00:00:00Z. The bind
 * formatting of QueryExecutor subtracts EPOCH_TICKS (the tick count of 1970-01-01T00:00:00Z) to
 * get time since the Unix epoch.
 */
public class SnowflakeTimestamp {
    public static final long EPOCH_TICKS = 621355968000000000L;
    private static final long TICKS_PER_SECOND = 10000000L;

    // date, optional time with fraction, optional offset (Z, +hh, +hhmm, +hh:mm); or a time alone
    private static final Pattern DATE_TIME = Pattern.compile(
        "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");
    private static final Pattern TIME_ONLY = Pattern.compile(
        "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private final long ticks;

    public SnowflakeTimestamp(long ticks) {
        this.ticks = ticks;
    }

    /** Keeps the nanoseconds of a java.sql.Timestamp down to 100 ns. */
    public SnowflakeTimestamp(Date date) {
        long millis = date.getTime();
        if (date instanceof Timestamp) {
            long seconds = Math.floorDiv(millis, 1000L);
            this.ticks = EPOCH_TICKS + seconds * TICKS_PER_SECOND + ((Timestamp) date).getNanos() / 100;
        } else {
            this.ticks = EPOCH_TICKS + millis * 10000L;
        }
    }

    public static SnowflakeTimestamp fromInstant(Instant instant) {
        return new SnowflakeTimestamp(EPOCH_TICKS + instant.getEpochSecond() * TICKS_PER_SECOND + instant.getNano() / 100);
    }

    /**
     * Reads "yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss[.fffffffff]]" (or with T) and "HH:mm[:ss[.f]]"
     * (on 1970-01-01), each with an optional offset (Z, +hh, +hhmm, +hh:mm); without one the text
     * is a local time of the default zone.
     */
    public static SnowflakeTimestamp parse(String text) throws SnowflakeException {
        String s = text == null ? "" : text.trim();
        LocalDate date;
        LocalTime time;
        String offset;
        Matcher m = DATE_TIME.matcher(s);
        if (m.matches()) {
            date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            time = m.group(4) == null ? LocalTime.MIDNIGHT : toTime(m.group(4), m.group(5), m.group(6), m.group(7));
            offset = m.group(8);
        } else {
            m = TIME_ONLY.matcher(s);
            if (!m.matches()) {
                throw new SnowflakeException("CoreException", "Couldn't parse '" + text + "' as a date, time or timestamp.");
            }
            date = LocalDate.of(1970, 1, 1);
            time = toTime(m.group(1), m.group(2), m.group(3), m.group(4));
            offset = m.group(5);
        }
        LocalDateTime local = LocalDateTime.of(date, time);
        Instant instant;
        if (offset == null) {
            instant = local.atZone(ZoneId.systemDefault()).toInstant();
        } else {
            String id = offset;
            if (id.length() == 3) {
                id = id + ":00";
            } else if (id.length() == 5) {
                id = id.substring(0, 3) + ":" + id.substring(3);
            }
            instant = local.toInstant(ZoneOffset.of(id));
        }
        return fromInstant(instant);
    }

    private static LocalTime toTime(String h, String mi, String sec, String fraction) {
        int nanos = 0;
        if (fraction != null) {
            nanos = Integer.parseInt((fraction + "000000000").substring(0, 9));
        }
        return LocalTime.of(Integer.parseInt(h), Integer.parseInt(mi), sec == null ? 0 : Integer.parseInt(sec), nanos);
    }

    public long getTicks() {
        return ticks;
    }

    /** Milliseconds since the Unix epoch. */
    public long getTimeMillis() {
        return Math.floorDiv(ticks - EPOCH_TICKS, 10000L);
    }

    /** The same instant; the ticks are already counted in UTC. */
    public SnowflakeTimestamp toUniversal() {
        return this;
    }

    public Date toDate() {
        return new Date(getTimeMillis());
    }

    public Instant toInstant() {
        long sinceEpoch = ticks - EPOCH_TICKS;
        return Instant.ofEpochSecond(Math.floorDiv(sinceEpoch, TICKS_PER_SECOND), Math.floorMod(sinceEpoch, TICKS_PER_SECOND) * 100L);
    }

    public Timestamp toTimestamp() {
        return Timestamp.from(toInstant());
    }

    /** Formats with a date-time pattern in the default zone; "zzz" writes the zone's offset as +HH:MM. */
    public String format(String pattern) {
        return DateTimeFormatter.ofPattern(pattern.replace("zzz", "xxx")).format(toInstant().atZone(ZoneId.systemDefault()));
    }

    @Override
    public String toString() {
        return toTimestamp().toString();
    }
}
