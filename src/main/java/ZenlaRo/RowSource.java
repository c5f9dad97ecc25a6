package ZenlaRo;

/**
 * Forward-only rows of a table, read column by column.
 */
interface RowSource
{
    /** Moves to the next row; false when there is none. */
    boolean next() throws SnowflakeException;

    /** The value of a column (0-based) of the current row as text, or null. */
    String getString(int column) throws SnowflakeException;

    /**
     * Reads the next bytes of a binary column into buffer; returns the count read, 0 or less at
     * its end.
     */
    int readBytes(int column, byte[] buffer, int offset, int length) throws SnowflakeException;
}
