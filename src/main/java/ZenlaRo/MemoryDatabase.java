package ZenlaRo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory tables of one connection, by name (case-insensitive): rows of values that
 * StageUploader reads back as text (byte[] values as bytes) to upload them.
 */
public class MemoryDatabase {
    private final Map<String, List<Object[]>> tables = new ConcurrentHashMap<>();

    /** Creates or replaces the table. */
    public void put(String table, List<Object[]> rows) {
        tables.put(table.toUpperCase(), new ArrayList<>(rows));
    }

    /** The rows of the table, read column by column. */
    public RowSource query(InformationSchemaParams table) throws SnowflakeException {
        final List<Object[]> rows = tables.get(table.getName().toUpperCase());
        if (rows == null) {
            throw new SnowflakeException("CoreException", "No in-memory table " + table.getName() + ".");
        }
        return new RowSource() {
            private int row = -1;
            private int read;
            private int readColumn = -1;

            @Override
            public boolean next() {
                readColumn = -1;
                return ++row < rows.size();
            }

            @Override
            public String getString(int column) {
                Object v = rows.get(row)[column];
                return v == null ? null : v instanceof byte[] ? new String((byte[]) v) : v.toString();
            }

            @Override
            public int readBytes(int column, byte[] buffer, int offset, int length) {
                if (column != readColumn) {
                    readColumn = column;
                    read = 0;
                }
                Object v = rows.get(row)[column];
                byte[] bytes = v == null ? new byte[0] : v instanceof byte[] ? (byte[]) v : v.toString().getBytes();
                int n = Math.min(length, bytes.length - read);
                System.arraycopy(bytes, read, buffer, offset, Math.max(n, 0));
                read += Math.max(n, 0);
                return n;
            }
        };
    }
}
