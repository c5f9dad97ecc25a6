/*
 * Wraps an array of column descriptions and reads each one by 0-based index, passing the call to
 * that column's ColumnMetadata. An index outside the array throws ArrayIndexOutOfBoundsException.
 */
package ZenlaRo;

/** The columns of a table or result, read by 0-based index. */
public class ResultMetadata {
    private final ColumnMetadata[] columns;

    public ResultMetadata(ColumnMetadata[] columns) {
        // A null array becomes empty, so getColumnCount returns 0 instead of failing.
        this.columns = columns == null ? new ColumnMetadata[0] : columns;
    }

    public ColumnMetadata[] getColumns() { return columns; }
    public int getColumnCount() { return columns.length; }
    public String getColumnName(int index) { return columns[index].getColumnName(); }
    /**
     * Precision is taken from the column size, and scale below from its decimal digits.
     */
    public int getPrecision(int index) { return columns[index].getColumnSize(); }
    public int getScale(int index) { return columns[index].getDecimalDigits(); }
    public boolean isAutoIncrement(int index) { return columns[index].isAutoIncrement(); }
    public boolean isPrimaryKey(int index) { return columns[index].isPrimaryKey(); }
    public String getProperty(int index, String name) { return columns[index].getProperty(name); }
}
