/*
 * Answers JDBC metadata calls for one open connection. Every listing method goes through result(),
 * which turns a layout string into column descriptors and runs a Rows callback against the
 * connection's MetadataSource. It then wraps the filled rows in a CoreResultSet over an in-memory
 * QueryResult. Wildcard patterns go to the source as null or as the unescaped exact name, and
 * like() then filters the returned rows. The "ignorecase" property decides case folding in that
 * filter. The capability answers are constants, except the version, read-only and holdability
 * answers, which ask the server or the connection.
 */
package ZenlaRo;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The DatabaseMetaData of a connection: the arrays of the delegate chain's MetadataSource as result
 * sets in the JDBC column layouts. The source takes exact names; a search pattern with wildcards
 * is matched here, over the schemas it stands for (one source call per schema).
 */
public class CoreDatabaseMetaData implements DatabaseMetaData {
    /**
     * Column layout for getTables, read by result(): names are separated by commas, a ":I" suffix
     * makes the column INTEGER, ":S" makes it SMALLINT, and no suffix makes it VARCHAR. The ten
     * names must stay in the same order as the Object[] that getTables adds per row.
     */
    private static final String TABLES = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,"
            + "TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION";
    /**
     * The 24 getColumns columns, in the order of the row array built in getColumns. Inserting or
     * removing a name here without changing that array shifts every later value into the wrong
     * column.
     */
    private static final String COLUMNS = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:I,TYPE_NAME,"
            + "COLUMN_SIZE:I,BUFFER_LENGTH:I,DECIMAL_DIGITS:I,NUM_PREC_RADIX:I,NULLABLE:I,REMARKS,COLUMN_DEF,"
            + "SQL_DATA_TYPE:I,SQL_DATETIME_SUB:I,CHAR_OCTET_LENGTH:I,ORDINAL_POSITION:I,IS_NULLABLE,SCOPE_CATALOG,"
            + "SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:S,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN";
    /**
     * The 14 key columns shared by getImportedKeys, getExportedKeys and getCrossReference through
     * keys(); the Object[] in keys() follows this order.
     */
    private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,"
            + "FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ:S,UPDATE_RULE:S,DELETE_RULE:S,FK_NAME,PK_NAME,"
            + "DEFERRABILITY:S";
    /**
     * The nine getProcedures columns; RESERVED1 to RESERVED3 are always filled with null.
     */
    private static final String PROCEDURES = "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,"
            + "RESERVED3,REMARKS,PROCEDURE_TYPE:S,SPECIFIC_NAME";
    /**
     * The 20 getProcedureColumns columns, matched one-to-one by the row array in
     * getProcedureColumns.
     */
    private static final String PROCEDURE_COLUMNS = "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,"
            + "COLUMN_TYPE:S,DATA_TYPE:I,TYPE_NAME,PRECISION:I,LENGTH:I,SCALE:S,RADIX:S,NULLABLE:S,REMARKS,"
            + "COLUMN_DEF,SQL_DATA_TYPE:I,SQL_DATETIME_SUB:I,CHAR_OCTET_LENGTH:I,ORDINAL_POSITION:I,IS_NULLABLE,"
            + "SPECIFIC_NAME";

    /**
     * Checked for openness before every result set and version query, and handed to each
     * CoreResultSet as its owner.
     */
    private final CoreConnection connection;
    /**
     * Read once in the constructor. Later calls reuse it for the "ignorecase" and
     * "includetabletypes" flags, the size factory, the user name and the MetadataSource.
     */
    private final ConnectionProperties props;

    public CoreDatabaseMetaData(CoreConnection connection) {
        this.connection = connection;
        this.props = connection.getConnectionProperties();
    }

    /** The rows of one result, read from the source. */
    private interface Rows {
        /**
         * Appends one Object[] per result row, in the column order of the layout given to
         * result(). Any exception thrown here is converted to an SQLException by result().
         */
        void add(MetadataSource source, List<Object[]> rows) throws Exception;
    }

    /**
     * Builds an in-memory result set. The layout gives the columns, and body fills the rows after
     * the connection is confirmed open. A null body gives a result with columns and no rows.
     */
    private ResultSet result(String layout, Rows body) throws SQLException {
        connection.checkOpen();
        // "".split(",") would give one empty name, so an empty layout is special-cased to zero
        // columns.
        String[] names = layout.isEmpty() ? new String[0] : layout.split(",");
        ColumnMetadata[] columns = new ColumnMetadata[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] nt = names[i].split(":");
            // Only the suffix letter "I" selects INTEGER; any other suffix, such as "S", falls
            // through to SMALLINT.
            int type = nt.length == 1 ? Types.VARCHAR : nt[1].equals("I") ? Types.INTEGER : Types.SMALLINT;
            // Sizes come from the connection's size factory for the chosen type with 255 as the
            // length argument. For example, TABLE_NAME gets the VARCHAR sizes for 255.
            TypeSizeInfo size = props.getSizeInfoFactory().createSizeInfo(type, 255, -1, -1);
            // The column index is i, and the bare name without its suffix becomes the column
            // label.
            columns[i] = new ColumnMetadata(i, null, null, null, nt[0], type, 0, size.columnSize, 0,
                    size.charOctetLength, false, true, false, true, false, false, false, null, null, null);
        }
        List<Object[]> rows = new ArrayList<>();
        try {
            if (body != null) {
                // The connection object that the properties hold is used as the MetadataSource
                // that every Rows callback reads from.
                body.add((MetadataSource) props.getConnection(), rows);
            }
        } catch (Exception e) {
            // Source failures of any kind, checked or unchecked, come out as one SQLException
            // through the connection's converter. Rows already added are discarded.
            throw CoreConnection.toSQLException(e);
        }
        return new CoreResultSet(new QueryResult(columns, rows), connection);
    }

    /**
     * A backslash skips the character after it, so "A\_B" holds no wildcard while "A_B" does. A
     * null pattern, and a pattern ending in a lone backslash, are treated as having no wildcard.
     */
    private static boolean isWild(String pattern) {
        for (int i = 0; pattern != null && i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '%' || c == '_') {
                return true;
            }
        }
        return false;
    }

    /** A pattern without wildcards as the name it stands for; null for a pattern with wildcards. */
    private static String exact(String pattern) {
        // Each backslash is dropped and the character after it is kept, so "MY\_TABLE" becomes
        // "MY_TABLE". A lone trailing backslash has nothing after it and stays.
        return pattern == null || isWild(pattern) ? null : pattern.replaceAll("\\\\(.)", "$1");
    }

    /** Whether a name matches a search pattern (null matches everything); case as IgnoreCase says. */
    private boolean like(String pattern, String name) {
        if (pattern == null) {
            return true;
        }
        if (name == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // An escaped character is quoted as a literal, so "\%" matches only a percent sign. A
            // backslash in last place has no character to escape and is quoted as a literal
            // backslash instead.
            if (c == '\\' && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                // Every character other than the two wildcards is quoted, so regex symbols such as
                // "." or "$" in names match only themselves.
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        // The property is read on every call. Unicode case folding is added so that non-ASCII
        // letters also compare without case.
        int flags = props.getBooleanProperty("ignorecase", false) ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        // DOTALL lets "%" and "_" match line terminators inside names as well.
        return Pattern.compile(re.toString(), flags | Pattern.DOTALL).matcher(name).matches();
    }

    /** The schemas a schema pattern stands for: the exact name (even null) or the matching ones. */
    private List<Schema> schemas(MetadataSource source, String catalog, String schemaPattern) throws Exception {
        if (!isWild(schemaPattern)) {
            return Collections.singletonList(new Schema(catalog, exact(schemaPattern), null));
        }
        List<Schema> found = new ArrayList<>();
        // A wildcard pattern lists every schema of the catalog and keeps those that like()
        // accepts. The loop over the list it returns makes one source call per kept schema.
        for (Schema s : source.getSchemas(catalog)) {
            if (like(schemaPattern, s.name)) {
                found.add(s);
            }
        }
        return found;
    }

    private static String yesNo(boolean b) {
        return b ? "YES" : "NO";
    }

    /** A key rule as SHOW ... KEYS writes it, as DatabaseMetaData's importedKey... constant. */
    private static short rule(String rule) {
        // A null rule becomes an empty string and maps to importedKeyNoAction. The rule is trimmed
        // and upper-cased first, so " set null " maps to importedKeySetNull, and any unknown text
        // also maps to NoAction.
        String r = rule == null ? "" : rule.trim().toUpperCase();
        return (short) (r.equals("CASCADE") ? importedKeyCascade : r.equals("RESTRICT") ? importedKeyRestrict
                : r.equals("SET NULL") ? importedKeySetNull : r.equals("SET DEFAULT") ? importedKeySetDefault
                : importedKeyNoAction);
    }

    /**
     * Decides which columns report NUM_PREC_RADIX 10; for all other types that column is null.
     */
    private static boolean isNumber(int type) {
        return type == Types.DECIMAL || type == Types.NUMERIC || type == Types.BIGINT || type == Types.INTEGER
                || type == Types.SMALLINT || type == Types.TINYINT || type == Types.DOUBLE || type == Types.FLOAT
                || type == Types.REAL;
    }

    // Result sets

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // One row per catalog, in the order the source returns them.
        return result("TABLE_CAT", new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                for (Catalog c : src.getCatalogs()) {
                    rows.add(new Object[] {c.name});
                }
            }
        });
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // A null pattern matches every schema in like(), so every schema the source gives for a
        // null catalog is listed.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Unlike schemas(), this method always asks the source for the full list and filters it.
        // An exact pattern therefore still needs the schema to exist in that list.
        return result("TABLE_SCHEM,TABLE_CATALOG", new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                for (Schema s : src.getSchemas(catalog)) {
                    if (like(schemaPattern, s.name)) {
                        rows.add(new Object[] {s.name, s.catalog});
                    }
                }
            }
        });
    }

    /** With IncludeTableTypes the service's own table kinds, else TABLE and VIEW. */
    @Override
    public ResultSet getTableTypes() throws SQLException {
        return result("TABLE_TYPE", new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                // Default answer: exactly TABLE then VIEW, unsorted.
                List<String> types = new ArrayList<>(Arrays.asList("TABLE", "VIEW"));
                // With the flag set, the service's table kinds and view kinds replace the default
                // and are sorted together alphabetically.
                if (props.getBooleanProperty("includetabletypes", false)) {
                    types = new ArrayList<>(Arrays.asList(SnowflakeTypeMapper.tableTypes));
                    types.addAll(Arrays.asList(SnowflakeTypeMapper.viewTypes));
                    Collections.sort(types);
                }
                for (String t : types) {
                    rows.add(new Object[] {t});
                }
            }
        });
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        return result(TABLES, new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                List<Table> tables = new ArrayList<>();
                for (Schema s : schemas(src, catalog, schemaPattern)) {
                    // The source gets the exact table name, or null when the pattern has
                    // wildcards, and it also gets the type filter. Both are checked again below,
                    // so rows the source did not filter are still dropped.
                    for (Table t : src.getTables(s.catalog, s.name, exact(tableNamePattern), types)) {
                        // A null types array accepts every table. Otherwise the table's type must
                        // equal one entry, compared without case, so "view" accepts VIEW.
                        boolean typed = types == null;
                        for (int i = 0; !typed && i < types.length; i++) {
                            typed = types[i].equalsIgnoreCase(t.type);
                        }
                        // like() also re-checks exact patterns. This drops any row whose name
                        // differs from the unescaped pattern, subject to the ignorecase setting.
                        if (like(tableNamePattern, t.name) && typed) {
                            tables.add(t);
                        }
                    }
                }
                // Rows are sorted by type, then catalog, schema and name, across every schema
                // searched. String.valueOf turns a null type into the text "null" for this
                // comparison.
                Collections.sort(tables, new Comparator<Table>() {
                    public int compare(Table a, Table b) {
                        int c = String.valueOf(a.type).compareTo(String.valueOf(b.type));
                        c = c != 0 ? c : a.catalog.compareTo(b.catalog);
                        c = c != 0 ? c : a.schema.compareTo(b.schema);
                        return c != 0 ? c : a.name.compareTo(b.name);
                    }
                });
                for (Table t : tables) {
                    // TYPE_CAT, TYPE_SCHEM, TYPE_NAME and REF_GENERATION are always null.
                    rows.add(new Object[] {t.catalog, t.schema, t.name, t.type, t.remarks, null, null, null,
                            t.selfReferencingColumn, null});
                }
            }
        });
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        return result(COLUMNS, new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                for (Schema s : schemas(src, catalog, schemaPattern)) {
                    // The table and ordinal are reset for each schema. Within a schema, ordinal
                    // counts consecutive columns of the same table in the order the source returns
                    // them.
                    String table = null;
                    int ordinal = 0;
                    // The column pattern goes to the source exactly as given, wildcards and
                    // escapes included; only the table pattern is reduced by exact().
                    for (ColumnMetadata c : src.getColumns(s.catalog, s.name, exact(tableNamePattern), columnNamePattern)) {
                        // The count advances before the pattern filter below, so skipped columns
                        // still use up positions. For example, for columns A, B and C of one table
                        // with column pattern "C", the single row has ORDINAL_POSITION 3. The
                        // first column of a schema compares against null and starts at 1.
                        ordinal = c.getTable().equals(table) ? ordinal + 1 : 1;
                        table = c.getTable();
                        if (!like(tableNamePattern, c.getTable()) || !like(columnNamePattern, c.getColumnName())) {
                            continue;
                        }
                        int type = c.getDataType();
                        // BUFFER_LENGTH, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, the three
                        // SCOPE columns and SOURCE_DATA_TYPE are always null. NULLABLE and
                        // IS_NULLABLE both come from isNullable().
                        rows.add(new Object[] {c.getCatalog(), c.getSchema(), c.getTable(), c.getColumnName(), type,
                                c.getTypeName(), c.getColumnSize(), null, c.getDecimalDigits(), isNumber(type) ? 10 : null,
                                c.isNullable() ? columnNullable : columnNoNulls, c.getRemark(), null, null, null,
                                c.getCharOctetLength(), ordinal, yesNo(c.isNullable()), null, null, null, null,
                                yesNo(c.isAutoIncrement()), yesNo(c.isGenerated())});
                    }
                }
            }
        });
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:S,PK_NAME", new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                // The arguments are passed to the source unchanged, without pattern handling or
                // per-schema expansion.
                for (PrimaryKey k : src.getPrimaryKeys(catalog, schema, table)) {
                    rows.add(new Object[] {k.catalog, k.schema, k.table, k.column, k.keySequence, k.keyName});
                }
            }
        });
    }

    /**
     * The shared body of the three key methods. The direction value is passed straight to the
     * source: getImportedKeys passes 1, and getExportedKeys and getCrossReference pass 2.
     */
    private ResultSet keys(String catalog, String schema, String table, int direction, String fkCatalog,
            String fkSchema, String fkTable) throws SQLException {
        return result(KEYS, new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                for (ForeignKey k : src.getForeignKeys(catalog, schema, table, direction)) {
                    // Applies only when a foreign table is given. The row's foreign table must
                    // then be equal, and so must its schema and catalog when they are non-null.
                    // All comparisons are exact and case-sensitive; a null fkTable keeps every
                    // row.
                    if (fkTable != null && !(fkTable.equals(k.fkTable) && (fkSchema == null || fkSchema.equals(k.fkSchema))
                            && (fkCatalog == null || fkCatalog.equals(k.fkCatalog)))) {
                        continue;
                    }
                    // FK_NAME comes from keyName, PK_NAME is always null, and the rule texts are
                    // converted through rule().
                    rows.add(new Object[] {k.pkCatalog, k.pkSchema, k.pkTable, k.pkColumn, k.fkCatalog, k.fkSchema,
                            k.fkTable, k.fkColumn, k.keySequence, rule(k.updateRule), rule(k.deleteRule), k.keyName, null,
                            (short) k.deferrability});
                }
            }
        });
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Direction 1, with no foreign-side filter.
        return keys(catalog, schema, table, 1, null, null, null);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // Direction 2, with no foreign-side filter.
        return keys(catalog, schema, table, 2, null, null, null);
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // Reads with direction 2 for the parent table, then keeps only the keys whose foreign side
        // matches the given foreign table.
        return keys(parentCatalog, parentSchema, parentTable, 2, foreignCatalog, foreignSchema, foreignTable);
    }

    /** Every Snowflake procedure returns a value. */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException {
        return result(PROCEDURES, new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                for (Schema s : schemas(src, catalog, schemaPattern)) {
                    // As in getTables, the source gets an exact name or null, and like() filters
                    // the returned procedures by name.
                    for (Procedure p : src.getProcedures(s.catalog, s.name, exact(procedureNamePattern))) {
                        if (like(procedureNamePattern, p.name)) {
                            // SPECIFIC_NAME falls back to the plain name when the source gives
                            // none.
                            rows.add(new Object[] {p.catalog, p.schema, p.name, null, null, null, p.remarks,
                                    (short) procedureReturnsResult, p.specificName == null ? p.name : p.specificName});
                        }
                    }
                }
            }
        });
    }

    /**
     * The source gives column kinds by parameter direction (1 in, 2 out, 3 in/out, 6 return value);
     * ORDINAL_POSITION counts the parameters of each procedure from 1, a return value is 0.
     */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        return result(PROCEDURE_COLUMNS, new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                for (Schema s : schemas(src, catalog, schemaPattern)) {
                    // The ordinal is counted separately for each schema.
                    String procedure = null;
                    int ordinal = 0;
                    for (ProcedureColumn c : src.getProcedureColumns(s.catalog, s.name, exact(procedureNamePattern))) {
                        // The catalog, schema and procedure name joined with dots identify a
                        // procedure, so consecutive columns with the same key belong to one
                        // parameter list.
                        String key = c.catalog + "." + c.schema + "." + c.procedure;
                        // A new procedure resets the counter to 0, so its first counted parameter
                        // gets 1.
                        ordinal = key.equals(procedure) ? ordinal : 0;
                        procedure = key;
                        int kind = c.columnType == 1 ? procedureColumnIn : c.columnType == 2 ? procedureColumnOut
                                : c.columnType == 3 ? procedureColumnInOut : c.columnType == 6 ? procedureColumnReturn
                                : procedureColumnUnknown;
                        // A return value gets 0 and does not advance the counter. For example,
                        // return, a (in) and b (out) get positions 0, 1 and 2. Counting happens
                        // before filtering, so skipped parameters still use up positions.
                        int position = kind == procedureColumnReturn ? 0 : ++ordinal;
                        if (!like(procedureNamePattern, c.procedure) || !like(columnNamePattern, c.name)) {
                            continue;
                        }
                        // PRECISION is the column size. LENGTH uses the octet length when it is
                        // positive and otherwise the column size. RADIX is always 10, and
                        // SPECIFIC_NAME repeats the procedure name.
                        rows.add(new Object[] {c.catalog, c.schema, c.procedure, c.name, (short) kind, c.dataType,
                                c.typeName, c.columnSize, c.charOctetLength > 0 ? c.charOctetLength : c.columnSize,
                                (short) c.decimalDigits, (short) 10,
                                (short) (c.nullable ? procedureNullable : procedureNoNulls), c.remarks, null, null, null,
                                c.charOctetLength, position, yesNo(c.nullable), c.procedure});
                    }
                }
            }
        });
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return result("NAME,MAX_LEN:I,DEFAULT_VALUE,DESCRIPTION", new Rows() {
            public void add(MetadataSource src, List<Object[]> rows) throws Exception {
                // The source is asked with three null arguments, so every property it knows is
                // listed.
                for (ClientInfoProperty p : src.getClientInfoProperties(null, null, null)) {
                    rows.add(new Object[] {p.name, p.maxLength, p.defaultValue, p.description});
                }
            }
        });
    }

    /**
     * Returned rather than thrown, so that callers write "throw unsupported(...)" and the compiler
     * sees that the method ends.
     */
    private static SQLException unsupported(String what) {
        return new SQLFeatureNotSupportedException(what + " is not supported.");
    }

    /**
     * Each method from here to getPseudoColumns throws the not-supported exception on every call,
     * whatever the arguments.
     */
    @Override public ResultSet getTypeInfo() throws SQLException { throw unsupported("getTypeInfo"); }
    @Override public ResultSet getIndexInfo(String c, String s, String t, boolean u, boolean a) throws SQLException { throw unsupported("getIndexInfo"); }
    @Override public ResultSet getColumnPrivileges(String c, String s, String t, String p) throws SQLException { throw unsupported("getColumnPrivileges"); }
    @Override public ResultSet getTablePrivileges(String c, String s, String t) throws SQLException { throw unsupported("getTablePrivileges"); }
    @Override public ResultSet getBestRowIdentifier(String c, String s, String t, int sc, boolean n) throws SQLException { throw unsupported("getBestRowIdentifier"); }
    @Override public ResultSet getVersionColumns(String c, String s, String t) throws SQLException { throw unsupported("getVersionColumns"); }
    @Override public ResultSet getUDTs(String c, String s, String t, int[] types) throws SQLException { throw unsupported("getUDTs"); }
    @Override public ResultSet getSuperTypes(String c, String s, String t) throws SQLException { throw unsupported("getSuperTypes"); }
    @Override public ResultSet getSuperTables(String c, String s, String t) throws SQLException { throw unsupported("getSuperTables"); }
    @Override public ResultSet getAttributes(String c, String s, String t, String a) throws SQLException { throw unsupported("getAttributes"); }
    @Override public ResultSet getFunctions(String c, String s, String f) throws SQLException { throw unsupported("getFunctions"); }
    @Override public ResultSet getFunctionColumns(String c, String s, String f, String col) throws SQLException { throw unsupported("getFunctionColumns"); }
    @Override public ResultSet getPseudoColumns(String c, String s, String t, String col) throws SQLException { throw unsupported("getPseudoColumns"); }

    // Facts

    /** The service's version, from CURRENT_VERSION(). */
    @Override
    public String getDatabaseProductVersion() throws SQLException {
        // Runs a query on every call without caching the answer, so each major or minor version
        // lookup makes a round trip to the server.
        connection.checkOpen();
        QueryResult r = null;
        try {
            r = QueryExecutor.executeQuerySimple("SELECT CURRENT_VERSION()", props);
            // Reads the first column of the first row as text, and returns null if the query gives
            // no row.
            return r.next() ? (String) r.getValue(0, Types.VARCHAR) : null;
        } catch (Exception e) {
            throw CoreConnection.toSQLException(e);
        } finally {
            // Closes the query result on success and on failure alike. r stays null only when
            // executeQuerySimple itself failed.
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Splits on dots and parses the requested part, for example "8.12.3" with part 1 gives 12. A
     * null version or a missing part gives 0, and the text of a part is handed to
     * StringHelper.parseInt with 0 as its second argument.
     */
    private int versionPart(String version, int part) {
        String[] parts = version == null ? new String[0] : version.split("\\.");
        return part < parts.length ? StringHelper.parseInt(parts[part].trim(), 0) : 0;
    }

    /**
     * Both values derive from getDatabaseProductVersion, so each call queries the server.
     */
    @Override public int getDatabaseMajorVersion() throws SQLException { return versionPart(getDatabaseProductVersion(), 0); }
    @Override public int getDatabaseMinorVersion() throws SQLException { return versionPart(getDatabaseProductVersion(), 1); }
    /**
     * All three product strings are looked up by key in ProductInfo; the driver version numbers
     * below are parsed from the "Version" entry.
     */
    @Override public String getDatabaseProductName() { return ProductInfo.get("RealDB"); }
    @Override public String getDriverName() { return ProductInfo.get("Product"); }
    @Override public String getDriverVersion() { return ProductInfo.get("Version"); }
    @Override public int getDriverMajorVersion() { return versionPart(getDriverVersion(), 0); }
    @Override public int getDriverMinorVersion() { return versionPart(getDriverVersion(), 1); }
    @Override public int getJDBCMajorVersion() { return 4; }
    @Override public int getJDBCMinorVersion() { return 2; }

    /** The connection URL with the values of secret settings masked. */
    @Override
    public String getURL() {
        // Without a stored URL the answer is null.
        String url = connection.getUrl();
        if (url == null) {
            return null;
        }
        // The limit -1 keeps trailing empty parts, so join puts back the same number of semicolons
        // as the original.
        String[] parts = url.split(";", -1);
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Only parts with a non-empty text before the first "=" are rewritten. A part without
            // "=", or one that starts with "=", is kept as it is.
            if (eq > 0) {
                // The trimmed key picks the masking rule, while the text before "=" is kept
                // untouched in the output.
                String key = parts[i].substring(0, eq).trim();
                parts[i] = parts[i].substring(0, eq + 1)
                        + StringHelper.maskValue(key, parts[i].substring(eq + 1), ProductInfo.getMaskSettings());
            }
        }
        return String.join(";", parts);
    }

    @Override public String getUserName() { return props.getProperty("user"); }
    @Override public java.sql.Connection getConnection() { return connection; }
    @Override public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    @Override public String getIdentifierQuoteString() { return "\""; }
    /**
     * A backslash is the escape that isWild, exact and like honour, so callers escaping with this
     * string get literal matches.
     */
    @Override public String getSearchStringEscape() { return "\\"; }
    @Override public String getExtraNameCharacters() { return "$"; }
    @Override public String getCatalogTerm() { return "database"; }
    @Override public String getSchemaTerm() { return "schema"; }
    @Override public String getProcedureTerm() { return "procedure"; }
    @Override public String getCatalogSeparator() { return "."; }
    @Override public boolean isCatalogAtStart() { return true; }
    @Override public String getSQLKeywords() { return "ACCOUNT,DATABASE,GSCLUSTER,ILIKE,INCREMENT,ISSUE,MINUS,ORGANIZATION,QUALIFY,REGEXP,RLIKE,SAMPLE,SCHEMA,TRY_CAST"; }
    @Override public String getNumericFunctions() { return "ABS,ACOS,ASIN,ATAN,ATAN2,CEIL,COS,COT,DEGREES,EXP,FLOOR,LN,LOG,MOD,PI,POWER,RADIANS,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE"; }
    @Override public String getStringFunctions() { return "ASCII,CONCAT,INSERT,LEFT,LENGTH,LOWER,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SPACE,SUBSTRING,UPPER"; }
    @Override public String getSystemFunctions() { return "IFNULL"; }
    @Override public String getTimeDateFunctions() { return "DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR"; }
    /**
     * Read committed is the only level reported, and the only one
     * supportsTransactionIsolationLevel accepts.
     */
    @Override public int getDefaultTransactionIsolation() { return java.sql.Connection.TRANSACTION_READ_COMMITTED; }
    @Override public boolean supportsTransactionIsolationLevel(int level) { return level == java.sql.Connection.TRANSACTION_READ_COMMITTED; }
    @Override public int getResultSetHoldability() throws SQLException { return connection.getHoldability(); }
    /**
     * Only close-at-commit holdability is claimed, whatever value getResultSetHoldability reads
     * from the connection.
     */
    @Override public boolean supportsResultSetHoldability(int h) { return h == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    @Override public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
    /**
     * Only forward-only, read-only result sets are claimed, matching supportsResultSetType.
     */
    @Override public boolean supportsResultSetConcurrency(int type, int c) { return type == ResultSet.TYPE_FORWARD_ONLY && c == ResultSet.CONCUR_READ_ONLY; }
    @Override public int getSQLStateType() { return sqlStateSQL; }
    @Override public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
    /**
     * The name length limits are all 255, the same length that result() gives its text columns.
     */
    @Override public int getMaxCatalogNameLength() { return 255; }
    @Override public int getMaxSchemaNameLength() { return 255; }
    @Override public int getMaxTableNameLength() { return 255; }
    @Override public int getMaxColumnNameLength() { return 255; }
    @Override public int getMaxProcedureNameLength() { return 255; }
    @Override public int getMaxUserNameLength() { return 255; }
    /**
     * For these limits JDBC reads 0 as "no limit or not known".
     */
    @Override public int getMaxCursorNameLength() { return 0; }
    @Override public int getMaxCharLiteralLength() { return SizeInfoFactory.MAX_LENGTH; }
    /**
     * The binary literal limit is half the character literal limit.
     */
    @Override public int getMaxBinaryLiteralLength() { return SizeInfoFactory.MAX_LENGTH / 2; }
    @Override public int getMaxColumnsInGroupBy() { return 0; }
    @Override public int getMaxColumnsInIndex() { return 0; }
    @Override public int getMaxColumnsInOrderBy() { return 0; }
    @Override public int getMaxColumnsInSelect() { return 0; }
    @Override public int getMaxColumnsInTable() { return 0; }
    @Override public int getMaxConnections() { return 0; }
    @Override public int getMaxIndexLength() { return 0; }
    @Override public int getMaxRowSize() { return 0; }
    @Override public int getMaxStatementLength() { return 0; }
    @Override public int getMaxStatements() { return 0; }
    @Override public int getMaxTablesInSelect() { return 0; }
    @Override public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    @Override public boolean allProceduresAreCallable() { return false; }
    @Override public boolean allTablesAreSelectable() { return false; }
    /**
     * Nulls are reported as sorting high, and the other three orderings below answer false.
     */
    @Override public boolean nullsAreSortedHigh() { return true; }
    @Override public boolean nullsAreSortedLow() { return false; }
    @Override public boolean nullsAreSortedAtStart() { return false; }
    @Override public boolean nullsAreSortedAtEnd() { return false; }
    @Override public boolean usesLocalFiles() { return false; }
    @Override public boolean usesLocalFilePerTable() { return false; }
    /**
     * Unquoted identifiers are reported as stored in upper case; quoted ones keep their mixed
     * case.
     */
    @Override public boolean supportsMixedCaseIdentifiers() { return false; }
    @Override public boolean storesUpperCaseIdentifiers() { return true; }
    @Override public boolean storesLowerCaseIdentifiers() { return false; }
    @Override public boolean storesMixedCaseIdentifiers() { return false; }
    @Override public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
    @Override public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    @Override public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    @Override public boolean storesMixedCaseQuotedIdentifiers() { return true; }
    @Override public boolean supportsAlterTableWithAddColumn() { return true; }
    @Override public boolean supportsAlterTableWithDropColumn() { return true; }
    @Override public boolean supportsColumnAliasing() { return true; }
    @Override public boolean nullPlusNonNullIsNull() { return true; }
    @Override public boolean supportsConvert() { return false; }
    @Override public boolean supportsConvert(int from, int to) { return false; }
    @Override public boolean supportsTableCorrelationNames() { return true; }
    @Override public boolean supportsDifferentTableCorrelationNames() { return false; }
    @Override public boolean supportsExpressionsInOrderBy() { return true; }
    @Override public boolean supportsOrderByUnrelated() { return true; }
    @Override public boolean supportsGroupBy() { return true; }
    @Override public boolean supportsGroupByUnrelated() { return true; }
    @Override public boolean supportsGroupByBeyondSelect() { return true; }
    @Override public boolean supportsLikeEscapeClause() { return true; }
    @Override public boolean supportsMultipleResultSets() { return false; }
    @Override public boolean supportsMultipleTransactions() { return true; }
    @Override public boolean supportsNonNullableColumns() { return true; }
    @Override public boolean supportsMinimumSQLGrammar() { return true; }
    @Override public boolean supportsCoreSQLGrammar() { return true; }
    @Override public boolean supportsExtendedSQLGrammar() { return false; }
    @Override public boolean supportsANSI92EntryLevelSQL() { return true; }
    @Override public boolean supportsANSI92IntermediateSQL() { return false; }
    @Override public boolean supportsANSI92FullSQL() { return false; }
    @Override public boolean supportsIntegrityEnhancementFacility() { return false; }
    @Override public boolean supportsOuterJoins() { return true; }
    @Override public boolean supportsFullOuterJoins() { return true; }
    @Override public boolean supportsLimitedOuterJoins() { return true; }
    @Override public boolean supportsSchemasInDataManipulation() { return true; }
    @Override public boolean supportsSchemasInProcedureCalls() { return true; }
    @Override public boolean supportsSchemasInTableDefinitions() { return true; }
    @Override public boolean supportsSchemasInIndexDefinitions() { return false; }
    @Override public boolean supportsSchemasInPrivilegeDefinitions() { return true; }
    @Override public boolean supportsCatalogsInDataManipulation() { return true; }
    @Override public boolean supportsCatalogsInProcedureCalls() { return true; }
    @Override public boolean supportsCatalogsInTableDefinitions() { return true; }
    @Override public boolean supportsCatalogsInIndexDefinitions() { return false; }
    @Override public boolean supportsCatalogsInPrivilegeDefinitions() { return true; }
    @Override public boolean supportsPositionedDelete() { return false; }
    @Override public boolean supportsPositionedUpdate() { return false; }
    @Override public boolean supportsSelectForUpdate() { return false; }
    @Override public boolean supportsStoredProcedures() { return true; }
    @Override public boolean supportsSubqueriesInComparisons() { return true; }
    @Override public boolean supportsSubqueriesInExists() { return true; }
    @Override public boolean supportsSubqueriesInIns() { return true; }
    @Override public boolean supportsSubqueriesInQuantifieds() { return true; }
    @Override public boolean supportsCorrelatedSubqueries() { return true; }
    @Override public boolean supportsUnion() { return true; }
    @Override public boolean supportsUnionAll() { return true; }
    @Override public boolean supportsOpenCursorsAcrossCommit() { return false; }
    @Override public boolean supportsOpenCursorsAcrossRollback() { return false; }
    @Override public boolean supportsOpenStatementsAcrossCommit() { return true; }
    @Override public boolean supportsOpenStatementsAcrossRollback() { return true; }
    @Override public boolean supportsTransactions() { return true; }
    @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
    @Override public boolean supportsDataManipulationTransactionsOnly() { return true; }
    @Override public boolean dataDefinitionCausesTransactionCommit() { return true; }
    @Override public boolean dataDefinitionIgnoredInTransactions() { return false; }
    @Override public boolean supportsBatchUpdates() { return true; }
    @Override public boolean ownUpdatesAreVisible(int type) { return false; }
    @Override public boolean ownDeletesAreVisible(int type) { return false; }
    @Override public boolean ownInsertsAreVisible(int type) { return false; }
    @Override public boolean othersUpdatesAreVisible(int type) { return false; }
    @Override public boolean othersDeletesAreVisible(int type) { return false; }
    @Override public boolean othersInsertsAreVisible(int type) { return false; }
    @Override public boolean updatesAreDetected(int type) { return false; }
    @Override public boolean deletesAreDetected(int type) { return false; }
    @Override public boolean insertsAreDetected(int type) { return false; }
    @Override public boolean supportsSavepoints() { return false; }
    @Override public boolean supportsNamedParameters() { return false; }
    @Override public boolean supportsMultipleOpenResults() { return false; }
    @Override public boolean supportsGetGeneratedKeys() { return false; }
    @Override public boolean locatorsUpdateCopy() { return false; }
    @Override public boolean supportsStatementPooling() { return false; }
    @Override public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    @Override public boolean autoCommitFailureClosesAllResultSets() { return false; }
    @Override public boolean generatedKeyAlwaysReturned() { return false; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping is done by the connection's shared helper, with this object as the one being
        // unwrapped.
        return CoreConnection.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // Only the classes and interfaces this object is an instance of count. A null iface throws
        // from isInstance.
        return iface.isInstance(this);
    }
}
