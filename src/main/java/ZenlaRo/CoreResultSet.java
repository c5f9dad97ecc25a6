/*
 * Presents a QueryResult as a JDBC forward-only, read-only ResultSet. next() advances the
 * underlying cursor, counts the rows it returns and stops early once a positive maxRows is
 * reached. Every typed getter goes through value(), which checks that the set is open, that it is
 * on a row and that the column is in range, then asks QueryResult for a java.sql.Types conversion
 * and records nullness for wasNull(). Label-based getters resolve the label with findColumn and
 * call the index-based getter. Exceptions raised by QueryResult are turned into SQLExceptions by
 * CoreConnection.toSQLException, and the remaining ResultSet methods throw
 * SQLFeatureNotSupportedException.
 */
package ZenlaRo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only ResultSet over a QueryResult. Columns are 1-based here and 0-based in
 * the QueryResult. With a max row count above 0 the rows after it are not returned.
 */
public class CoreResultSet implements ResultSet {
    /**
     * Row source shared with no other field; next() advances it, value() and getObject read from
     * it with 0-based indexes, and close() closes it.
     */
    private final QueryResult result;
    private final CoreConnection connection;
    private final Statement statement;
    /**
     * A value of 0 or less means no limit, because next() tests maxRows > 0 before comparing.
     */
    private final int maxRows;
    /**
     * Number of rows next() has returned so far, which is also the 1-based number of the current
     * row; it stays 0 until the first successful next().
     */
    private int row;
    /**
     * Becomes true when the rows run out or the limit is hit, and is never reset, so later next()
     * calls return false without touching result.
     */
    private boolean afterLast;
    /**
     * Set by each successful value() read, so it always describes the last column read through any
     * getter; it starts false.
     */
    private boolean wasNull;
    private boolean closed;
    /**
     * Holds the value accepted by setFetchSize and returned by getFetchSize; starts at 0.
     */
    private int fetchSize;

    /**
     * Builds a result set with no owning statement and no row limit, so getStatement() returns
     * null and next() runs until QueryResult is exhausted.
     */
    public CoreResultSet(QueryResult result, CoreConnection connection) throws SQLException {
        this(result, connection, null, 0);
    }

    /**
     * Only stores references; the cursor starts before the first row, so next() must be called
     * before any getter can read.
     */
    public CoreResultSet(QueryResult result, CoreConnection connection, Statement statement, int maxRows)
            throws SQLException {
        this.result = result;
        this.connection = connection;
        this.statement = statement;
        this.maxRows = maxRows;
    }

    /**
     * Guard called first by nearly every open-state method; close(), isClosed(), unwrap and
     * isWrapperFor skip it, so they still work after close.
     */
    private void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("The result set is closed.");
        }
    }

    /**
     * Example with maxRows 2: the first call reads a row and sets row to 1, the second sets it to
     * 2, and the third hits row >= maxRows, sets afterLast and returns false without calling
     * result.next(). If result.next() throws, row and afterLast keep their old values.
     */
    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // The limit check comes before result.next(), so rows past the limit are never fetched
        // from QueryResult, and a set that has already ended stays ended.
        if (afterLast || (maxRows > 0 && row >= maxRows)) {
            afterLast = true;
            return false;
        }
        try {
            if (result.next()) {
                row++;
                return true;
            }
        } catch (Exception e) {
            throw CoreConnection.toSQLException(e);
        }
        // Reached only when result.next() returned false, so reaching the end is remembered just
        // as the limit is.
        afterLast = true;
        return false;
    }

    /** The value of a 1-based column converted to sqlType; remembers whether it was null. */
    private Object value(int columnIndex, int sqlType) throws SQLException {
        // value() is the single read path for every typed getter, so these checks apply to all of
        // them in this order: closed first, then position, then column range.
        checkOpen();
        // row == 0 means next() has not yet returned a row; afterLast means it has returned false.
        // Both reject a read, so after three rows and a false next() any getter throws here.
        if (row == 0 || afterLast) {
            throw new SQLException("The result set is not on a row.");
        }
        // The range is 1-based against QueryResult's column count; with 3 columns, indexes 1 to 3
        // pass and 0 or 4 are rejected before QueryResult is called.
        if (columnIndex < 1 || columnIndex > result.getColumnCount()) {
            throw new SQLException("Column index " + columnIndex + " is out of range.");
        }
        try {
            // Shifts to the 0-based index that QueryResult uses, so column 1 reads index 0. The
            // Types code asks QueryResult for a value of the Java class that the calling getter
            // casts to.
            Object v = result.getValue(columnIndex - 1, sqlType);
            // Set only on a successful read, so a conversion that throws leaves the previous
            // wasNull state in place.
            wasNull = v == null;
            return v;
        } catch (Exception e) {
            throw CoreConnection.toSQLException(e);
        }
    }

    /** The Java class getObject gives for a column's type (JDBC's mapping; SMALLINT and TINYINT as Integer). */
    private static int objectType(int sqlType) {
        // SMALLINT and TINYINT are widened here, so getObject on those columns yields whatever
        // QueryResult returns for INTEGER. Every other code, such as BIGINT or VARCHAR, is passed
        // through unchanged.
        if (sqlType == Types.SMALLINT || sqlType == Types.TINYINT) {
            return Types.INTEGER;
        }
        return sqlType;
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reflects the most recent getter call on any column, so it has to be checked right after
        // the getter in question. It is not cleared by next().
        checkOpen();
        return wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // Asks for VARCHAR conversion whatever the column's declared type; SQL NULL comes back as
        // a Java null and also sets wasNull.
        return (String) value(columnIndex, Types.VARCHAR);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // SQL NULL reads as false, so only wasNull() can tell a NULL apart from a stored false.
        Object v = value(columnIndex, Types.BOOLEAN);
        return v != null && (Boolean) v;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // Asks for TINYINT so QueryResult returns a Byte for the cast; SQL NULL becomes 0.
        Object v = value(columnIndex, Types.TINYINT);
        return v == null ? 0 : (Byte) v;
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        // Asks for SMALLINT and casts to Short; NULL becomes 0, the same as a stored zero.
        Object v = value(columnIndex, Types.SMALLINT);
        return v == null ? 0 : (Short) v;
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        // Asks for INTEGER; the Integer cast unboxes, and NULL maps to 0.
        Object v = value(columnIndex, Types.INTEGER);
        return v == null ? 0 : (Integer) v;
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        // BIGINT is the Types code that makes QueryResult return a Long; NULL maps to 0L.
        Object v = value(columnIndex, Types.BIGINT);
        return v == null ? 0L : (Long) v;
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // REAL is the code paired with Float here, not FLOAT; NULL maps to 0f.
        Object v = value(columnIndex, Types.REAL);
        return v == null ? 0f : (Float) v;
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        // Asks for DOUBLE and unboxes the Double; NULL maps to 0d.
        Object v = value(columnIndex, Types.DOUBLE);
        return v == null ? 0d : (Double) v;
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Unlike the primitive getters, NULL stays null here, and wasNull is set as well.
        return (BigDecimal) value(columnIndex, Types.DECIMAL);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // Rounds half up to the requested scale: 2.345 at scale 2 gives 2.35, 2.344 gives 2.34,
        // and 1.5 at scale 3 is padded to 1.500. A negative scale rounds to the left of the point,
        // so 1234 at scale -2 becomes 1.2E+3.
        BigDecimal v = getBigDecimal(columnIndex);
        return v == null ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        // BINARY conversion yields the whole value as a byte array, or null for NULL.
        return (byte[]) value(columnIndex, Types.BINARY);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        // DATE conversion must produce a java.sql.Date for the cast; NULL stays null.
        return (Date) value(columnIndex, Types.DATE);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        // Uses TIME conversion and casts to java.sql.Time; NULL stays null.
        return (Time) value(columnIndex, Types.TIME);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Uses TIMESTAMP conversion and casts to java.sql.Timestamp; NULL stays null.
        return (Timestamp) value(columnIndex, Types.TIMESTAMP);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // getObject reads the column's metadata before calling value(), so it repeats the closed
        // and range checks itself. Otherwise an out-of-range index would reach result.getColumn
        // instead of producing the usual SQLException.
        checkOpen();
        if (columnIndex < 1 || columnIndex > result.getColumnCount()) {
            throw new SQLException("Column index " + columnIndex + " is out of range.");
        }
        // The column's own data type picks the conversion, remapped by objectType, so a column
        // typed SMALLINT is asked for as INTEGER; value() then applies the row-position check.
        return value(columnIndex, objectType(result.getColumn(columnIndex - 1).getDataType()));
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Label lookup happens before value(), so an unknown label fails with "not found" even
        // when the set is not on a row.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        // Resolves the label through findColumn, then takes the index path, where NULL reads as
        // false.
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        // Same pattern as the other label getters: findColumn turns the label into a 1-based index
        // for getInt.
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        // Resolves the label first, then applies the same half-up rounding as the index overload.
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        // The column is resolved by label, then its metadata type picks the returned class, as in
        // getObject by index.
        return getObject(findColumn(columnLabel));
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        // QueryResult answers with a 0-based index, or a negative value when no column matches;
        // how labels are matched is decided there.
        int index = result.findColumn(columnLabel);
        if (index < 0) {
            throw new SQLException("Column '" + columnLabel + "' not found.");
        }
        // Converts to the 1-based index JDBC expects, so the first column's 0 becomes 1.
        return index + 1;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Builds a new metadata object from the column list on each call; this does not need the
        // set to be on a row.
        return new CoreResultSetMetaData(result.getColumns());
    }

    @Override
    public void close() throws SQLException {
        // Repeated calls do nothing after the first. closed is set before result.close(), so if
        // that call fails, a later close() will not try it again. The statement and connection are
        // not closed here.
        if (!closed) {
            closed = true;
            result.close();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // No checkOpen here, so this can be asked at any time, including after close.
        return closed;
    }

    @Override
    public Statement getStatement() throws SQLException {
        checkOpen();
        // Returns the statement passed in at construction, or null when the short constructor was
        // used.
        return statement;
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        // Gives 0 both before the first row and after the end. Example: after three rows and a
        // false next(), it reports 0 rather than 3.
        return afterLast ? 0 : row;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // No warnings are ever collected, so an open set always reports null.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        // Nothing is stored to clear; only the open check runs.
        checkOpen();
    }

    @Override
    public int getType() throws SQLException {
        checkOpen();
        // Fixed value that matches the behavior: next() is the only way to move, and it only moves
        // forward.
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        checkOpen();
        // Every update method below throws, which is consistent with reporting read-only
        // concurrency.
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        // Fixed value; no commit handling appears in this class.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        // Constant, because setFetchDirection is unsupported and next() only moves forward.
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        // Zero is accepted, and only a negative size is rejected.
        if (rows < 0) {
            throw new SQLException("The fetch size must be 0 or more.");
        }
        // Only stored; the shown code reads it back in getFetchSize and nowhere else.
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Delegates to the shared unwrap helper on CoreConnection.
        return CoreConnection.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True when this object is an instance of iface, for example ResultSet or CoreResultSet;
        // the check does not look at any wrapped object.
        return iface.isInstance(this);
    }

    // ---- not supported ----

    private static SQLException unsupported(String method) {
        // Returns the exception rather than throwing it, so each stub writes throw
        // unsupported(...) and the compiler sees the method end. The message is just the method
        // name.
        return new SQLFeatureNotSupportedException(method);
    }

    /**
     * Positioning other than next() is rejected, including moves that would be no-ops, such as
     * first() before any row is read.
     */
    @Override public boolean absolute(int row) throws SQLException { throw unsupported("absolute"); }
    @Override public void afterLast() throws SQLException { throw unsupported("afterLast"); }
    @Override public void beforeFirst() throws SQLException { throw unsupported("beforeFirst"); }
    @Override public void cancelRowUpdates() throws SQLException { throw unsupported("cancelRowUpdates"); }
    @Override public void deleteRow() throws SQLException { throw unsupported("deleteRow"); }
    @Override public boolean first() throws SQLException { throw unsupported("first"); }
    /**
     * Both the label and index overloads of each unsupported getter throw the same way, so
     * resolving the label never runs for them.
     */
    @Override public Array getArray(String columnLabel) throws SQLException { throw unsupported("getArray"); }
    @Override public Array getArray(int columnIndex) throws SQLException { throw unsupported("getArray"); }
    @Override public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported("getAsciiStream"); }
    @Override public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported("getAsciiStream"); }
    @Override public InputStream getBinaryStream(String columnLabel) throws SQLException { throw unsupported("getBinaryStream"); }
    @Override public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported("getBinaryStream"); }
    @Override public Blob getBlob(String columnLabel) throws SQLException { throw unsupported("getBlob"); }
    @Override public Blob getBlob(int columnIndex) throws SQLException { throw unsupported("getBlob"); }
    @Override public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported("getCharacterStream"); }
    @Override public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported("getCharacterStream"); }
    @Override public Clob getClob(String columnLabel) throws SQLException { throw unsupported("getClob"); }
    @Override public Clob getClob(int columnIndex) throws SQLException { throw unsupported("getClob"); }
    @Override public String getCursorName() throws SQLException { throw unsupported("getCursorName"); }
    /**
     * Only the Calendar variants throw; the plain getDate, getTime and getTimestamp overloads read
     * values normally.
     */
    @Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw unsupported("getDate"); }
    @Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw unsupported("getDate"); }
    @Override public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported("getNCharacterStream"); }
    @Override public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported("getNCharacterStream"); }
    @Override public NClob getNClob(String columnLabel) throws SQLException { throw unsupported("getNClob"); }
    @Override public NClob getNClob(int columnIndex) throws SQLException { throw unsupported("getNClob"); }
    @Override public String getNString(String columnLabel) throws SQLException { throw unsupported("getNString"); }
    @Override public String getNString(int columnIndex) throws SQLException { throw unsupported("getNString"); }
    /**
     * Only the plain getObject overloads are supported; typed and map-based conversions throw for
     * both label and index.
     */
    @Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw unsupported("getObject"); }
    @Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw unsupported("getObject"); }
    @Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw unsupported("getObject"); }
    @Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported("getObject"); }
    @Override public Ref getRef(String columnLabel) throws SQLException { throw unsupported("getRef"); }
    @Override public Ref getRef(int columnIndex) throws SQLException { throw unsupported("getRef"); }
    @Override public RowId getRowId(String columnLabel) throws SQLException { throw unsupported("getRowId"); }
    @Override public RowId getRowId(int columnIndex) throws SQLException { throw unsupported("getRowId"); }
    @Override public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported("getSQLXML"); }
    @Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported("getSQLXML"); }
    @Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw unsupported("getTimestamp"); }
    @Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw unsupported("getTimestamp"); }
    @Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw unsupported("getTime"); }
    @Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw unsupported("getTime"); }
    @Override public URL getURL(String columnLabel) throws SQLException { throw unsupported("getURL"); }
    @Override public URL getURL(int columnIndex) throws SQLException { throw unsupported("getURL"); }
    @Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported("getUnicodeStream"); }
    @Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported("getUnicodeStream"); }
    @Override public void insertRow() throws SQLException { throw unsupported("insertRow"); }
    /**
     * Position queries throw; getRow() is the supported way to tell whether the set is on a row,
     * since it returns 0 when it is not.
     */
    @Override public boolean isAfterLast() throws SQLException { throw unsupported("isAfterLast"); }
    @Override public boolean isBeforeFirst() throws SQLException { throw unsupported("isBeforeFirst"); }
    @Override public boolean isFirst() throws SQLException { throw unsupported("isFirst"); }
    @Override public boolean isLast() throws SQLException { throw unsupported("isLast"); }
    @Override public boolean last() throws SQLException { throw unsupported("last"); }
    @Override public void moveToCurrentRow() throws SQLException { throw unsupported("moveToCurrentRow"); }
    @Override public void moveToInsertRow() throws SQLException { throw unsupported("moveToInsertRow"); }
    /**
     * previous() is rejected in keeping with the TYPE_FORWARD_ONLY reported by getType.
     */
    @Override public boolean previous() throws SQLException { throw unsupported("previous"); }
    @Override public void refreshRow() throws SQLException { throw unsupported("refreshRow"); }
    @Override public boolean relative(int rows) throws SQLException { throw unsupported("relative"); }
    @Override public boolean rowDeleted() throws SQLException { throw unsupported("rowDeleted"); }
    @Override public boolean rowInserted() throws SQLException { throw unsupported("rowInserted"); }
    @Override public boolean rowUpdated() throws SQLException { throw unsupported("rowUpdated"); }
    /**
     * Throws even for FETCH_FORWARD, although getFetchDirection reports that value.
     */
    @Override public void setFetchDirection(int direction) throws SQLException { throw unsupported("setFetchDirection"); }
    /**
     * Each update method throws before looking at its arguments, so passing a null value, a bad
     * index or an unknown label makes no difference.
     */
    @Override public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported("updateArray"); }
    @Override public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported("updateArray"); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported("updateAsciiStream"); }
    @Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported("updateBigDecimal"); }
    @Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported("updateBigDecimal"); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported("updateBinaryStream"); }
    @Override public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported("updateBlob"); }
    @Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported("updateBoolean"); }
    @Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported("updateBoolean"); }
    @Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported("updateBytes"); }
    @Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported("updateBytes"); }
    @Override public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported("updateByte"); }
    @Override public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported("updateByte"); }
    @Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported("updateCharacterStream"); }
    @Override public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(String columnLabel, Reader reader) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(int columnIndex, Reader reader) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported("updateClob"); }
    @Override public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported("updateDate"); }
    @Override public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported("updateDate"); }
    @Override public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported("updateDouble"); }
    @Override public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported("updateDouble"); }
    @Override public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported("updateFloat"); }
    @Override public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported("updateFloat"); }
    @Override public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported("updateInt"); }
    @Override public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported("updateInt"); }
    @Override public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported("updateLong"); }
    @Override public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported("updateLong"); }
    @Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported("updateNCharacterStream"); }
    @Override public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(String columnLabel, NClob x) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported("updateNClob"); }
    @Override public void updateNString(String columnLabel, String x) throws SQLException { throw unsupported("updateNString"); }
    @Override public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported("updateNString"); }
    /**
     * updateNull is rejected like every other update, for both label and index.
     */
    @Override public void updateNull(String columnLabel) throws SQLException { throw unsupported("updateNull"); }
    @Override public void updateNull(int columnIndex) throws SQLException { throw unsupported("updateNull"); }
    @Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported("updateObject"); }
    @Override public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported("updateObject"); }
    @Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported("updateObject"); }
    @Override public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported("updateObject"); }
    @Override public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported("updateRef"); }
    @Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported("updateRef"); }
    @Override public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported("updateRowId"); }
    @Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported("updateRowId"); }
    /**
     * Committing row changes is unsupported, since no update can have been staged.
     */
    @Override public void updateRow() throws SQLException { throw unsupported("updateRow"); }
    @Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw unsupported("updateSQLXML"); }
    @Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported("updateSQLXML"); }
    @Override public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported("updateShort"); }
    @Override public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported("updateShort"); }
    @Override public void updateString(String columnLabel, String x) throws SQLException { throw unsupported("updateString"); }
    @Override public void updateString(int columnIndex, String x) throws SQLException { throw unsupported("updateString"); }
    @Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported("updateTimestamp"); }
    @Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported("updateTimestamp"); }
    @Override public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported("updateTime"); }
    /**
     * The last stub follows the same rule: no update method on this class changes data.
     */
    @Override public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported("updateTime"); }
}
