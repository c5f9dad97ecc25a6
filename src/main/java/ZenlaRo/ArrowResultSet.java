package ZenlaRo;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BaseIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DateMilliVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.FloatingPointVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.complex.StructVector;
import org.apache.arrow.vector.ipc.ArrowStreamReader;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A result in Arrow format: the inline rowsetBase64 (already decoded to bytes) and every chunk are
 * Arrow IPC streams, one vector per column in rowtype order. Layouts read, by Snowflake type:
 * FIXED as TinyInt..BigInt holding the unscaled value or Decimal; REAL Float8; TEXT/VARIANT
 * VarChar; BOOLEAN Bit; DATE DateDay; TIME an integer counting 10^-scale seconds;
 * TIMESTAMP_NTZ/LTZ a struct {epoch seconds, fraction nanoseconds} or an integer counting
 * 10^-scale seconds; TIMESTAMP_TZ a struct {epoch, fraction, timezone} (or {epoch scaled,
 * timezone}); BINARY VarBinary.
 */
public class ArrowResultSet extends QueryResult {
    private static RootAllocator rootAllocator;

    public ArrowResultSet(String queryId, String requestId, int maxThreads, byte[] data, ColumnMetadata[] columns,
                          JsonPathReader json, ConnectionProperties connProps, boolean jdbcTreatDecimalAsInt) throws Exception {
        super(columns, json, maxThreads);
        setFirstRows(decodeChunk(data));
    }

    private static synchronized BufferAllocator newAllocator() {
        if (rootAllocator == null) {
            rootAllocator = new RootAllocator();
        }
        return rootAllocator.newChildAllocator("arrow-result", 0, Long.MAX_VALUE);
    }

    @Override
    protected List<Object[]> decodeChunk(byte[] body) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        if (body == null || body.length == 0) {
            return rows;
        }
        try (BufferAllocator allocator = newAllocator();
             ArrowStreamReader reader = new ArrowStreamReader(new ByteArrayInputStream(body), allocator)) {
            VectorSchemaRoot root = reader.getVectorSchemaRoot();
            while (reader.loadNextBatch()) {
                List<FieldVector> vectors = root.getFieldVectors();
                int count = root.getRowCount();
                for (int i = 0; i < count; i++) {
                    Object[] row = new Object[columns.length];
                    for (int c = 0; c < columns.length && c < vectors.size(); c++) {
                        row[c] = read(vectors.get(c), i, columns[c]);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Object read(FieldVector vector, int i, ColumnMetadata column) throws SnowflakeException {
        if (vector.isNull(i)) {
            return null;
        }
        String type = snowflakeType(column);
        int scale = column.getDecimalDigits();
        switch (type) {
            case "FIXED":
            case "NUMBER":
                if (vector instanceof DecimalVector) {
                    return fixedValue(((DecimalVector) vector).getObject(i), column);
                }
                if (vector instanceof BaseIntVector) {
                    long unscaled = ((BaseIntVector) vector).getValueAsLong(i);
                    return scale == 0 ? (Object) unscaled : BigDecimal.valueOf(unscaled, scale);
                }
                break;
            case "REAL":
            case "FLOAT":
            case "DOUBLE":
                if (vector instanceof FloatingPointVector) {
                    return ((FloatingPointVector) vector).getValueAsDouble(i);
                }
                break;
            case "BOOLEAN":
                if (vector instanceof BitVector) {
                    return ((BitVector) vector).get(i) != 0;
                }
                break;
            case "DATE":
                if (vector instanceof DateDayVector) {
                    return dateValue(((DateDayVector) vector).get(i));
                }
                if (vector instanceof DateMilliVector) {
                    return dateValue(Math.floorDiv(((DateMilliVector) vector).get(i), 86400000L));
                }
                break;
            case "TIME":
                if (vector instanceof BaseIntVector) {
                    return scaled(type, ((BaseIntVector) vector).getValueAsLong(i), scale);
                }
                break;
            case "TIMESTAMP":
            case "TIMESTAMP_NTZ":
            case "TIMESTAMP_LTZ":
            case "TIMESTAMP_TZ":
                if (vector instanceof StructVector) {
                    List<FieldVector> parts = ((StructVector) vector).getChildrenFromFields();
                    FieldVector epoch = child((StructVector) vector, "epoch", parts, 0);
                    FieldVector fraction = child((StructVector) vector, "fraction", null, -1);
                    long epochValue = ((BaseIntVector) epoch).getValueAsLong(i);
                    if (fraction != null) {
                        return temporalValue(type, epochValue, (int) ((BaseIntVector) fraction).getValueAsLong(i));
                    }
                    return scaled(type, epochValue, scale);
                }
                if (vector instanceof BaseIntVector) {
                    return scaled(type, ((BaseIntVector) vector).getValueAsLong(i), scale);
                }
                break;
            case "BINARY":
                if (vector instanceof VarBinaryVector) {
                    return ((VarBinaryVector) vector).get(i);
                }
                break;
            default:
                if (vector instanceof VarCharVector) {
                    return new String(((VarCharVector) vector).get(i), StandardCharsets.UTF_8);
                }
                break;
        }
        // A layout not listed above: its Arrow value, or the text the JSON encoding would give.
        Object value = vector.getObject(i);
        if (value instanceof org.apache.arrow.vector.util.Text || value instanceof CharSequence) {
            return decodeText(value.toString(), column);
        }
        return value;
    }

    private static FieldVector child(StructVector struct, String name, List<FieldVector> parts, int position) {
        FieldVector found = struct.getChild(name);
        if (found == null && parts != null && position >= 0 && position < parts.size()) {
            found = parts.get(position);
        }
        return found;
    }

    /** A value counting 10^-scale seconds. */
    private static Object scaled(String type, long value, int scale) {
        long unit = 1L;
        for (int k = 0; k < scale; k++) {
            unit *= 10L;
        }
        long seconds = Math.floorDiv(value, unit);
        long fraction = Math.floorMod(value, unit);
        long nanos = fraction;
        for (int k = scale; k < 9; k++) {
            nanos *= 10L;
        }
        return temporalValue(type, seconds, (int) nanos);
    }
}
