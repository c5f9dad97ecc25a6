package ZenlaRo;

import java.util.List;

/**
 * A cursor over the rows of a property schema: next() moves to the following row, get(i) reads
 * its column i (see PropertySchemas for the columns).
 */
public class PropertyReader {
    private final List<String[]> rows;
    private int index = -1;

    public PropertyReader(List<String[]> rows) {
        this.rows = rows;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() {
        if (index + 1 >= rows.size()) {
            index = rows.size();
            return false;
        }
        index++;
        return true;
    }

    /** Column i of the current row; "" for a column the row does not have. */
    public String get(int i) {
        String[] row = rows.get(index);
        return i < row.length ? row[i] : "";
    }

    /** Whether the current row is listed for tools (column 7). */
    public boolean isVisible() {
        return !"false".equalsIgnoreCase(get(PropertySchemas.VISIBLE));
    }
}
