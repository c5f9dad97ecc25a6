// Stand-in for the Snowflake service, used by the tests and the README example: not the real service.
package standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.complex.StructVector;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A result as the service describes it: columns with Snowflake types and rows of Java values
 * (BigDecimal, Double, String, Boolean, LocalDate, LocalTime, LocalDateTime for TIMESTAMP_NTZ,
 * OffsetDateTime for TIMESTAMP_LTZ/TZ, byte[]). Encodes rows as the JSON rowset strings or as an
 * Arrow IPC stream.
 */
public class ResultData {
    /** One rowtype entry. type is lower case: fixed, real, text, boolean, date, time, timestamp_ntz, ... */
    public static class Column {
        public String name, database = "", schema = "", table = "", type;
        public Integer precision, scale, length, byteLength;
        public boolean nullable = true;

        public Column(String name, String type) {
            this.name = name;
            this.type = type;
        }

        static Column text(String name) {
            Column c = new Column(name, "text");
            c.length = 16777216;
            c.byteLength = 16777216;
            return c;
        }

        static Column fixed(String name, int precision, int scale) {
            Column c = new Column(name, "fixed");
            c.precision = precision;
            c.scale = scale;
            return c;
        }

        ObjectNode toJson() {
            ObjectNode n = JsonNodeFactory.instance.objectNode();
            n.put("name", name);
            n.put("database", database);
            n.put("schema", schema);
            n.put("table", table);
            n.put("type", type);
            putInt(n, "precision", precision);
            putInt(n, "scale", scale);
            putInt(n, "length", length);
            putInt(n, "byteLength", byteLength);
            n.put("nullable", nullable);
            // The stub always sends null collation, even for text columns, whereas Snowflake fills
            // in the column's collation specification when one has been set.
            n.putNull("collation");
            return n;
        }

        private static void putInt(ObjectNode n, String k, Integer v) {
            if (v == null) {
                n.putNull(k);
            } else {
                n.put(k, v.intValue());
            }
        }
    }

    public final List<Column> columns = new ArrayList<>();
    public final List<Object[]> rows = new ArrayList<>();
    public int statementTypeId = 0x1000;
    /** Whether the session's result format applies (SELECT-like results); SHOW, DESC and DML stay JSON. */
    public boolean formatFollowsSession = false;

    public ResultData add(Column c) {
        columns.add(c);
        return this;
    }

    public ResultData row(Object... values) {
        rows.add(values);
        return this;
    }

    public ArrayNode rowtypeJson() {
        ArrayNode a = JsonNodeFactory.instance.arrayNode();
        for (Column c : columns) {
            a.add(c.toJson());
        }
        return a;
    }

    // ---- JSON encodings ----

    public ArrayNode rowsetJson(int from, int to) {
        ArrayNode a = JsonNodeFactory.instance.arrayNode();
        for (int r = from; r < to; r++) {
            a.add(rowJson(rows.get(r)));
        }
        return a;
    }

    ArrayNode rowJson(Object[] row) {
        ArrayNode a = JsonNodeFactory.instance.arrayNode();
        for (int i = 0; i < columns.size(); i++) {
            String s = encode(columns.get(i), row[i]);
            if (s == null) {
                a.addNull();
            } else {
                a.add(s);
            }
        }
        return a;
    }

    /** A JSON chunk: its rows as [..],[..] without the outer brackets. */
    public byte[] jsonChunk(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int r = from; r < to; r++) {
            if (r > from) {
                sb.append(',');
            }
            sb.append(rowJson(rows.get(r)).toString());
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The service's string encoding of one value. */
    static String encode(Column c, Object v) {
        if (v == null) {
            return null;
        }
        switch (c.type) {
            case "fixed":
                if (v instanceof BigDecimal) {
                    BigDecimal d = (BigDecimal) v;
                    if (c.scale != null && d.scale() != c.scale) {
                        d = d.setScale(c.scale, java.math.RoundingMode.HALF_UP);
                    }
                    return d.toPlainString();
                }
                return v.toString();
            case "real": {
                double d = ((Number) v).doubleValue();
                if (Double.isNaN(d)) {
                    return "NaN";
                }
                if (Double.isInfinite(d)) {
                    return d > 0 ? "inf" : "-inf";
                }
                return Double.toString(d);
            }
            case "boolean":
                return ((Boolean) v) ? "1" : "0";
            case "date":
                return Long.toString(((LocalDate) v).toEpochDay());
            case "time": {
                LocalTime t = (LocalTime) v;
                return seconds(t.toSecondOfDay(), t.getNano());
            }
            case "timestamp_ntz": {
                Instant i = ((LocalDateTime) v).toInstant(ZoneOffset.UTC);
                return seconds(i.getEpochSecond(), i.getNano());
            }
            case "timestamp_ltz": {
                Instant i = toInstant(v);
                return seconds(i.getEpochSecond(), i.getNano());
            }
            case "timestamp_tz": {
                OffsetDateTime o = (OffsetDateTime) v;
                Instant i = o.toInstant();
                return seconds(i.getEpochSecond(), i.getNano()) + " " + (o.getOffset().getTotalSeconds() / 60 + 1440);
            }
            case "binary":
                return hex((byte[]) v);
            default:
                return v.toString();
        }
    }

    static Instant toInstant(Object v) {
        if (v instanceof OffsetDateTime) {
            return ((OffsetDateTime) v).toInstant();
        }
        if (v instanceof LocalDateTime) {
            return ((LocalDateTime) v).toInstant(ZoneOffset.UTC);
        }
        return (Instant) v;
    }

    static String seconds(long sec, int nanos) {
        return BigDecimal.valueOf(sec).add(BigDecimal.valueOf(nanos, 9)).setScale(9).toPlainString();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16)))
              .append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
        }
        return sb.toString();
    }

    // ---- Arrow encoding ----

    /** Arrow IPC stream (schema, then one record batch) of rows [from, to). */
    public byte[] arrowStream(int from, int to) throws Exception {
        List<Field> fields = new ArrayList<>();
        for (Column c : columns) {
            fields.add(arrowField(c));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BufferAllocator allocator = new RootAllocator();
             VectorSchemaRoot root = VectorSchemaRoot.create(new Schema(fields), allocator)) {
            root.allocateNew();
            for (int i = 0; i < columns.size(); i++) {
                FieldVector vec = root.getVector(i);
                Column c = columns.get(i);
                for (int r = from; r < to; r++) {
                    setArrow(vec, c, r - from, rows.get(r)[i]);
                }
                vec.setValueCount(to - from);
            }
            root.setRowCount(to - from);
            try (ArrowStreamWriter writer = new ArrowStreamWriter(root, null, Channels.newChannel(out))) {
                writer.start();
                writer.writeBatch();
                writer.end();
            }
        }
        return out.toByteArray();
    }

    static Field arrowField(Column c) {
        Map<String, String> meta = new HashMap<>();
        meta.put("logicalType", c.type.toUpperCase());
        meta.put("precision", String.valueOf(c.precision == null ? 0 : c.precision));
        meta.put("scale", String.valueOf(c.scale == null ? 0 : c.scale));
        meta.put("charLength", String.valueOf(c.length == null ? 0 : c.length));
        meta.put("byteLength", String.valueOf(c.byteLength == null ? 0 : c.byteLength));
        ArrowType t;
        List<Field> children = null;
        switch (c.type) {
            case "fixed":
                t = precision(c) > 18 ? new ArrowType.Decimal(precision(c), scale(c), 128) : new ArrowType.Int(64, true);
                break;
            case "real":
                t = new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
                break;
            case "boolean":
                t = ArrowType.Bool.INSTANCE;
                break;
            case "date":
                t = new ArrowType.Date(DateUnit.DAY);
                break;
            case "time":
                t = new ArrowType.Int(64, true);
                break;
            case "timestamp_ntz":
            case "timestamp_ltz":
            case "timestamp_tz":
                t = ArrowType.Struct.INSTANCE;
                children = new ArrayList<>(Arrays.asList(
                    new Field("epoch", FieldType.notNullable(new ArrowType.Int(64, true)), null),
                    new Field("fraction", FieldType.notNullable(new ArrowType.Int(32, true)), null)));
                if (c.type.equals("timestamp_tz")) {
                    children.add(new Field("timezone", FieldType.notNullable(new ArrowType.Int(32, true)), null));
                }
                break;
            case "binary":
                t = ArrowType.Binary.INSTANCE;
                break;
            default:
                t = ArrowType.Utf8.INSTANCE;
        }
        return new Field(c.name, new FieldType(true, t, null, meta), children);
    }

    private static int precision(Column c) {
        return c.precision == null ? 38 : c.precision;
    }

    private static int scale(Column c) {
        return c.scale == null ? 0 : c.scale;
    }

    static void setArrow(FieldVector vec, Column c, int r, Object v) {
        if (v == null) {
            vec.setNull(r);
            return;
        }
        switch (c.type) {
            case "fixed": {
                BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                d = d.setScale(scale(c), java.math.RoundingMode.HALF_UP);
                if (vec instanceof DecimalVector) {
                    ((DecimalVector) vec).setSafe(r, d);
                } else {
                    ((BigIntVector) vec).setSafe(r, d.unscaledValue().longValue());
                }
                break;
            }
            case "real":
                ((Float8Vector) vec).setSafe(r, ((Number) v).doubleValue());
                break;
            case "boolean":
                ((BitVector) vec).setSafe(r, ((Boolean) v) ? 1 : 0);
                break;
            case "date":
                ((DateDayVector) vec).setSafe(r, (int) ((LocalDate) v).toEpochDay());
                break;
            case "time": {
                LocalTime t = (LocalTime) v;
                BigInteger units = BigInteger.valueOf(t.toNanoOfDay()).divide(BigInteger.TEN.pow(9 - scale(c)));
                ((BigIntVector) vec).setSafe(r, units.longValue());
                break;
            }
            case "timestamp_ntz":
            case "timestamp_ltz":
            case "timestamp_tz": {
                Instant i = toInstant(v);
                StructVector s = (StructVector) vec;
                ((BigIntVector) s.getChild("epoch")).setSafe(r, i.getEpochSecond());
                ((IntVector) s.getChild("fraction")).setSafe(r, i.getNano());
                if (c.type.equals("timestamp_tz")) {
                    int tz = ((OffsetDateTime) v).getOffset().getTotalSeconds() / 60 + 1440;
                    ((IntVector) s.getChild("timezone")).setSafe(r, tz);
                }
                s.setIndexDefined(r);
                break;
            }
            case "binary":
                ((VarBinaryVector) vec).setSafe(r, (byte[]) v);
                break;
            default:
                ((VarCharVector) vec).setSafe(r, v.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
