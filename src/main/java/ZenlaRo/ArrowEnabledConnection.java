/*
 * Answers JDBC-style metadata requests (catalogs, schemas, tables, columns, keys and procedures)
 * by building SHOW, DESC or INFORMATION_SCHEMA queries, running them through QueryExecutor and
 * filtering the returned rows on the client. The metadata methods do this when the "enablearrow"
 * property is true, which is its default, and hand the call to the wrapped ConnectionDelegate when
 * it is false. The class also creates and runs statements, manages autocommit, commit and
 * rollback, and sets up the session with USE commands. executeStatement,
 * executeStatementWithBindings and executeBatch share one lazily created RetryingExecutor. After a
 * QueryInterruptedException they call handleRetry, which clears the session token in the shared
 * properties and re-runs initializeSession before the statement is tried again.
 */
package ZenlaRo;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements ConnectionDelegate as well as the three other interfaces, so an instance can be used
 * wherever the connection it wraps is expected. Every enablearrow check reads the property again
 * on each call, so changing that property switches paths from the next call onward.
 */
public class ArrowEnabledConnection implements MetadataSource, SessionHandler, ConnectionLifecycle, ConnectionDelegate {
    /**
     * Wrapped connection. It receives the metadata and query calls when enablearrow is false.
     * testConnection, initializeSession, reset, setAutoCommit, commit, rollback and closeStatement
     * call it in every case.
     */
    private ConnectionDelegate delegate;
    /**
     * Same object as the ConfigSource given to the constructor, cast to ConnectionProperties.
     * Every method reads it, and handleRetry writes the session-token entries into it.
     */
    private ConnectionProperties properties;
    /**
     * Created on the first executeStatement or executeStatementWithBindings call, then reused by
     * later calls, by executeBatch and by the per-index result getters. close() sets it back to
     * null, so the next execute builds a new one.
     */
    private RetryingExecutor executor;
    /**
     * Builds the StatementBase objects for createBaseStatement and createPreparedStatement. The
     * constructor configures it, and configure() reconfigures it later.
     */
    private StatementFactory statementFactory;
    /**
     * Null means the autocommit setting has not been read from the server yet. getAutoCommit fills
     * it, and setAutoCommit overwrites it after a successful ALTER SESSION.
     */
    private Boolean autoCommitCache;

    public ArrowEnabledConnection(ConfigSource config, ConnectionDelegate delegate) {
        this.delegate = delegate;
        this.statementFactory = new StatementFactory();
        // The ConfigSource must really be a ConnectionProperties, or this cast throws
        // ClassCastException and no connection is built.
        properties = (ConnectionProperties)config;
        // The factory receives the same configuration object, so the statements it creates see the
        // same settings as this connection.
        statementFactory.configure(config);
    }

    @Override
    public ConnectionDelegate getDelegate() throws Exception {
        return delegate;
    }

    @Override
    public boolean getAutoCommit() throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if(autoCommitCache == null){
                // StringHelper.toBoolean is given true as its fallback, so a value it cannot read
                // as a boolean leaves autocommit cached as true.
                autoCommitCache = StringHelper.toBoolean(QueryExecutor.getSessionParameter("autocommit", properties), true);
            }

            return autoCommitCache;
        }
        else{
            return delegate.getAutoCommit();
        }
    }

    @Override
    public Catalog[] getCatalogs() throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            QueryResult oReader = null;
            try
            {
                List catalogArray = new ArrayList();
                oReader = QueryExecutor.executeQuerySimple(getDatabasesSql(), properties);
                while (oReader.next()) {
                    String catalog = (String)oReader.getValue(1, java.sql.Types.VARCHAR);
                    if (catalog == null) {
                        continue;
                    }
                    catalogArray.add(new Catalog(catalog, null));
                }
                return (Catalog[])catalogArray.toArray(new Catalog[catalogArray.size()]);
            }
            finally
            {
                if (oReader != null) {
                    oReader.close();
                }
            }
        }
        else{
            return delegate.getCatalogs();
        }
    }

    @Override
    public Schema[] getSchemas(String catalog) throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if (catalog == null) {
                catalog = StringHelper.defaultIfNull(properties.getProperty("database"), null);
            }
            boolean ignoreCase = properties.getBooleanProperty("ignorecase", false);
            QueryResult reader = null;
            List schemaList = new ArrayList();
            try {
                String sql = this.buildShowSchemasSql(catalog);
                reader = QueryExecutor.executeQuerySimple(sql, properties);
                while (reader.next()) {
                    String catalogName = (String)reader.getValue(4, java.sql.Types.VARCHAR);
                    String schemaName = (String)reader.getValue(1, java.sql.Types.VARCHAR);
                    // Example: with catalog "DB" and ignorecase false, a row whose column 4 is
                    // "db" is skipped; with ignorecase true it is kept.
                    if (schemaName == null || (catalog != null && (ignoreCase ? !catalogName.equalsIgnoreCase(catalog) : !catalogName.equals(catalog)))) {
                        continue;
                    }
                    schemaList.add(new Schema(catalogName, schemaName, null));
                }
                return (Schema[])schemaList.toArray(new Schema[schemaList.size()]);
            } catch (QueryException e) {
                // A QueryException with error code 2043 is not propagated. The schemas gathered so
                // far are returned instead, which is an empty array when the query itself failed.
                if (e.getErrorCode() == 2043) {
                    return (Schema[])schemaList.toArray(new Schema[schemaList.size()]);
                }
                throw e;

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        else{
            return delegate.getSchemas(catalog);
        }
    }

    @Override
    public Table[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if (catalog == null) {
                catalog = StringHelper.defaultIfNull(this.properties.getProperty("database"), null);
            }
            if (schemaPattern == null) {
                schemaPattern = StringHelper.defaultIfNull(this.properties.getProperty("schema"), null);
            }

            QueryResult oReader = null;
            List tableList = new ArrayList();

            final boolean includeTableTypes = this.properties.getBooleanProperty("includetabletypes", false);
            boolean ignoreCase = this.properties.getBooleanProperty("ignorecase", false);
            try {
                String sql = null;
                int idxTableCatalog = 0;
                int idxTableSchem = 0;
                int idxTableName = 0;
                int idxTableType = 0;
                int idxRemark = 0;
                // Two-slot out parameter: buildShowObjectsSql sets slot 0 for SHOW VIEWS and slot
                // 1 for SHOW TABLES, and both stay false for SHOW OBJECTS.
                boolean[] isViewOrTable = new boolean[]{false, false};
                if (includeTableTypes) {
                    // These zero-based positions follow the five columns that
                    // buildInformationSchemaTablesSql selects, in order: TABLE_CATALOG,
                    // TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE and COMMENT.
                    idxTableCatalog = 0;
                    idxTableSchem = 1;
                    idxTableName = 2;
                    idxTableType = 3;
                    idxRemark = 4;
                    sql = this.buildInformationSchemaTablesSql(includeTableTypes, catalog, schemaPattern, tableNamePattern, types);
                }
                else {
                    // In this mode the SHOW statement decides the column layout. isViewOrTable[0]
                    // means SHOW VIEWS: catalog is at 3, schema at 4, remark at 6. Otherwise catalog
                    // is at 2, schema at 3, remark at 5. The name is always at 1 and the type at 4.
                    sql = this.buildShowObjectsSql(includeTableTypes, catalog, schemaPattern, tableNamePattern, types, isViewOrTable);
                    idxTableCatalog = (isViewOrTable[0] ? 3 : 2);
                    idxTableSchem = (isViewOrTable[0] ? 4 : 3);
                    idxTableName = 1;
                    idxTableType = 4;
                    idxRemark = (isViewOrTable[0] ? 6 : 5);
                }
                oReader = QueryExecutor.executeQuerySimple(sql, properties);

                while (oReader.next()) {
                    String currentCatalog = (String)oReader.getValue(idxTableCatalog, java.sql.Types.VARCHAR);
                    String currentSchemaName = (String)oReader.getValue(idxTableSchem, java.sql.Types.VARCHAR);
                    String currentTableName = (String)oReader.getValue(idxTableName, java.sql.Types.VARCHAR);
                    // Rows without a table name are dropped before any filter reads the other
                    // columns.
                    if(currentTableName == null){
                        continue;
                    }
                    // Each filter passes when its argument is null. Otherwise the row value must
                    // equal the argument, ignoring case only when "ignorecase" is true.
                    boolean isCatalogOK = (catalog == null || (ignoreCase ? currentCatalog.equalsIgnoreCase(catalog) : currentCatalog.equals(catalog)));
                    if (!isCatalogOK) continue;
                    boolean isSchemaOK = (schemaPattern == null || (ignoreCase ? currentSchemaName.equalsIgnoreCase(schemaPattern) : currentSchemaName.equals(schemaPattern)));
                    if (!isSchemaOK) continue;
                    boolean isTableOK = (tableNamePattern == null || (ignoreCase ? currentTableName.equalsIgnoreCase(tableNamePattern) : currentTableName.equals(tableNamePattern)));
                    if (!isTableOK) continue;
                    // The type comes from the TABLE_TYPE column in information-schema mode. It is
                    // the fixed text "VIEW" after SHOW VIEWS and "TABLE" after SHOW TABLES, and
                    // column 4 after SHOW OBJECTS. Example: types {"VIEW"} with includetabletypes
                    // false gives SHOW VIEWS, so every row is typed "VIEW" before mapping.
                    String tableType = (String)(includeTableTypes ? oReader.getValue(idxTableType, java.sql.Types.VARCHAR) : (isViewOrTable[0] ? "VIEW" : (isViewOrTable[1] ? "TABLE" : (String)oReader.getValue(idxTableType, java.sql.Types.VARCHAR))));
                    String remark = (String)oReader.getValue(idxRemark, java.sql.Types.VARCHAR);
                    if(!includeTableTypes){
                        // Only SHOW-mode types go through SnowflakeTypeMapper.toTableType;
                        // information-schema values are returned as read.
                        tableType =  SnowflakeTypeMapper.toTableType(tableType);
                    }
                    tableList.add(new Table(currentCatalog, currentSchemaName, currentTableName, tableType, null, remark, false, null));
                }
                return (Table[])tableList.toArray(new Table[tableList.size()]);

            } catch (QueryException e) {
                // Error code 2043 returns the tables collected so far instead of throwing.
                if (e.getErrorCode() == 2043) {
                    return (Table[])tableList.toArray(new Table[tableList.size()]);
                }
                throw e;

            } finally {
                if (oReader != null) {
                    oReader.close();
                }
            }
        }
        else{
            return delegate.getTables(catalog, schemaPattern, tableNamePattern, types);
        }
    }

    @Override
    public ColumnMetadata[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if(catalog == null){
                catalog = StringHelper.defaultIfNull(this.properties.getProperty("database"), null);
            }
            if (schemaPattern == null) {
                schemaPattern = StringHelper.defaultIfNull(this.properties.getProperty("schema"), null);
            }
            boolean ignoreCase = this.properties.getBooleanProperty("ignorecase", false);
            QueryResult oReader = null;
            List columnList = new ArrayList();
            try {
                // Maps the buildKeyName key of each primary-key column to its PrimaryKeyInfo. A
                // later row with the same key replaces the earlier one.
                Hashtable primaryKeys = new Hashtable();
                String sqlKeys = this.buildShowKeysSql(catalog, schemaPattern, tableNamePattern, "PRIMARY", ignoreCase);
                oReader = QueryExecutor.executeQuerySimple(sqlKeys, properties);

                while (oReader.next()) {
                    // Columns 1 to 7 of the SHOW PRIMARY KEYS row are passed positionally; keyName
                    // is read from the result further down.
                    PrimaryKeyInfo pkInfo = new PrimaryKeyInfo((String)oReader.getValue(1, java.sql.Types.VARCHAR), (String)oReader.getValue(2, java.sql.Types.VARCHAR), (String)oReader.getValue(3, java.sql.Types.VARCHAR), (String)oReader.getValue(4, java.sql.Types.VARCHAR), (String)oReader.getValue(5, java.sql.Types.VARCHAR), (String)oReader.getValue(6, java.sql.Types.VARCHAR), (String)oReader.getValue(7, java.sql.Types.VARCHAR));
                    String sKey = this.buildKeyName(pkInfo.catalog, pkInfo.schema, pkInfo.table, pkInfo.column);
                    primaryKeys.put(sKey, pkInfo);
                }
                // The first reader is closed here because oReader is reassigned next, and the
                // finally block only closes whichever reader the variable holds last.
                oReader.close();
                // Incremented only for rows that pass every filter, so the ordinals are 0, 1, 2…
                // over the returned columns, not over the raw result.
                int idx = 0;
                String sql = this.buildShowColumnsSql(catalog, schemaPattern, tableNamePattern, ignoreCase);
                oReader = QueryExecutor.executeQuerySimple(sql, properties);
                while (oReader.next()) {
                    // Positions used in the SHOW COLUMNS row: 0 table, 1 schema, 2 column, 3 data
                    // type, 4 nullable, 5 default, 8 comment, 9 database, 10 autoincrement.
                    String currentCatalog = (String)oReader.getValue(9, java.sql.Types.VARCHAR);
                    String currentSchemaName = (String)oReader.getValue(1, java.sql.Types.VARCHAR);
                    String currentTableName = (String)oReader.getValue(0, java.sql.Types.VARCHAR);
                    String currentColumnName = (String)oReader.getValue(2, java.sql.Types.VARCHAR);
                    String currentDataType = (String)oReader.getValue(3, java.sql.Types.VARCHAR);
                    String autoIncrement = (String)oReader.getValue(10, java.sql.Types.VARCHAR);
                    String defaultValue = (String)oReader.getValue(5, java.sql.Types.VARCHAR);
                    String remark = (String)oReader.getValue(8, java.sql.Types.VARCHAR);
                    // Nullable only when column 4 reads "True" in any letter case. Every other
                    // value counts as not nullable.
                    boolean isNullable = StringHelper.equalsIgnoreCase((String)oReader.getValue(4, java.sql.Types.VARCHAR), "True");
                    boolean isColumnOK = (currentColumnName != null);
                    if (!isColumnOK) continue;
                    isColumnOK = (catalog == null || (ignoreCase ? currentCatalog.equalsIgnoreCase(catalog) : currentCatalog.equals(catalog)));
                    if (!isColumnOK) continue;
                    isColumnOK = (schemaPattern == null || (ignoreCase ? currentSchemaName.equalsIgnoreCase(schemaPattern) : currentSchemaName.equals(schemaPattern)));
                    if (!isColumnOK) continue;
                    isColumnOK = (tableNamePattern == null || (ignoreCase ? currentTableName.equalsIgnoreCase(tableNamePattern) : currentTableName.equals(tableNamePattern)));
                    if (!isColumnOK) continue;
                    boolean isPrimaryKey = false;
                    String primaryKeyName = "";
                    // The key is built the same way as in the primary-key loop. Hashtable lookup
                    // is an exact, case-sensitive match even when "ignorecase" is true.
                    String key = this.buildKeyName(currentCatalog, currentSchemaName, currentTableName, currentColumnName);
                    if (primaryKeys.containsKey(key)) {
                        isPrimaryKey = true;
                        primaryKeyName = ((PrimaryKeyInfo)primaryKeys.get(key)).keyName;
                    }
                    boolean treatDecimalAsInt = this.properties.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false);
                    boolean downcastNumbers = this.properties.getBooleanProperty("DowncastNumbers", true);
                    // DataTypeInfo.parse supplies the base type name with precision, scale and
                    // length. The checks below treat -1 as "not present".
                    DataTypeInfo dataTypeInfo = DataTypeInfo.parse(currentDataType);
                    int jdbcType = QueryExecutor.mapSnowflakeTypeToJdbc(dataTypeInfo.type, dataTypeInfo.precision, dataTypeInfo.scale, treatDecimalAsInt, downcastNumbers);
                    // Length is passed only for VARCHAR, BINARY and VARBINARY. Precision and scale
                    // are passed only for DECIMAL and BIGINT. Everything else gets -1.
                    TypeSizeInfo sizeInfo = this.properties.getSizeInfoFactory().createSizeInfo(jdbcType, (jdbcType == java.sql.Types.VARCHAR || jdbcType == java.sql.Types.BINARY || jdbcType == java.sql.Types.VARBINARY) ? dataTypeInfo.length : -1, (jdbcType == java.sql.Types.DECIMAL || jdbcType == java.sql.Types.BIGINT) ? dataTypeInfo.precision : -1, (jdbcType == java.sql.Types.DECIMAL || jdbcType == java.sql.Types.BIGINT) ? dataTypeInfo.scale : -1);
                    // Flat list of alternating name and value entries. Example: if parse reports
                    // precision 10 and scale 2, the list gains "sf_numeric_precision", "10",
                    // "sf_numeric_scale", "2" after the three fixed pairs.
                    List extraArray = new ArrayList();
                    extraArray.add("sf_internaltype");
                    extraArray.add(dataTypeInfo.type);
                    extraArray.add("sf_bindingtype");
                    extraArray.add(QueryExecutor.mapJdbcTypeToSnowflake(jdbcType, dataTypeInfo.type));
                    extraArray.add("sf_autoincrement");
                    extraArray.add(StringHelper.toAutoIncrementFlag(autoIncrement));
                    if (dataTypeInfo.precision != -1) {
                        extraArray.add("sf_numeric_precision");
                        extraArray.add(StringHelper.intToString(dataTypeInfo.precision));
                    }
                    if (dataTypeInfo.scale != -1) {
                        extraArray.add("sf_numeric_scale");
                        extraArray.add(StringHelper.intToString(dataTypeInfo.scale));
                    }
                    // PrimaryKeyName is added only for key columns whose key name is not null or
                    // empty.
                    if (isPrimaryKey && !StringHelper.isNullOrEmpty(primaryKeyName)) {
                        extraArray.add("PrimaryKeyName");
                        extraArray.add(primaryKeyName);
                    }
                    // A column counts as auto-increment when column 10 is non-empty, or when its
                    // default value starts with "nextval" as checked by StringHelper.startsWith.
                    boolean isAutoIncrement = !StringHelper.isNullOrEmpty(autoIncrement) || StringHelper.startsWith(defaultValue, "nextval", true);
                    // The same isAutoIncrement value fills four of the boolean slots. Size values
                    // come from sizeInfo, and the extra name/value list is attached last.
                    columnList.add(new ColumnMetadata(idx, currentCatalog, currentSchemaName, currentTableName, currentColumnName, jdbcType, 0, sizeInfo.columnSize, sizeInfo.decimalDigits, sizeInfo.charOctetLength, isAutoIncrement, isAutoIncrement, false, isNullable, isAutoIncrement, isPrimaryKey, isAutoIncrement, remark, "", extraArray));

                    idx++;
                }
                return (ColumnMetadata[])columnList.toArray(new ColumnMetadata[columnList.size()]);

            } catch (QueryException e) {
                // Error code 2043 returns the columns built so far instead of throwing.
                if (e.getErrorCode() == 2043) {
                    return (ColumnMetadata[])columnList.toArray(new ColumnMetadata[columnList.size()]);
                }
                throw e;

            } finally {
                if (oReader != null) {
                    oReader.close();
                }
            }

        }
        else{
            return delegate.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
        }

    }

    @Override
    public PrimaryKey[] getPrimaryKeys(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if (StringHelper.isNullOrEmpty(catalog)) {
                catalog = StringHelper.defaultIfNull(this.properties.getProperty("database"), null);
            }
            if (StringHelper.isNullOrEmpty(schemaPattern)) {
                schemaPattern = StringHelper.defaultIfNull(this.properties.getProperty("schema"), null);
            }
            List primaryKeyList = new ArrayList();
            boolean ignoreCase = this.properties.getBooleanProperty("ignorecase", false);
            QueryResult oReader = null;
            try {
                String sql = this.buildShowKeysSql(catalog, schemaPattern, tableNamePattern, "PRIMARY", ignoreCase);
                oReader = QueryExecutor.executeQuerySimple(sql, properties);
                while (oReader.next()) {
                    String currentCatalog = (String)oReader.getValue(1, java.sql.Types.VARCHAR);
                    String currentSchemaName = (String)oReader.getValue(2, java.sql.Types.VARCHAR);
                    String currentTableName = (String)oReader.getValue(3, java.sql.Types.VARCHAR);
                    String currentColumnName = (String)oReader.getValue(4, java.sql.Types.VARCHAR);
                    String keySequenceValue = (String)oReader.getValue(5, java.sql.Types.VARCHAR);
                    // Column 5 holds the key sequence as text. StringHelper.parseShort is given 1
                    // as its fallback, so "2" gives 2 and a value it cannot parse gives 1.
                    short keySequence = StringHelper.parseShort(keySequenceValue, (short)1);
                    String primaryKeyName = (String)oReader.getValue(6, java.sql.Types.VARCHAR);
                    String rely = (String)oReader.getValue(7, java.sql.Types.VARCHAR);
                    // The filters compare the row's own catalog, schema and table columns, exactly
                    // or case-insensitively according to "ignorecase".
                    boolean isCatalogOK = (catalog == null || (ignoreCase ? currentCatalog.equalsIgnoreCase(catalog) : currentCatalog.equals(catalog)));
                    if (!isCatalogOK) continue;
                    boolean isSchemaOK = (schemaPattern == null || (ignoreCase ? currentSchemaName.equalsIgnoreCase(schemaPattern) : currentSchemaName.equals(schemaPattern)));
                    if (!isSchemaOK) continue;
                    boolean isTableOK = (tableNamePattern == null || (ignoreCase ? currentTableName.equalsIgnoreCase(tableNamePattern) : currentTableName.equals(tableNamePattern)));
                    if (!isTableOK) continue;
                    primaryKeyList.add(new PrimaryKey(keySequence, primaryKeyName, currentCatalog, currentSchemaName, currentTableName, currentColumnName, null));
                }
                return (PrimaryKey[])primaryKeyList.toArray(new PrimaryKey[primaryKeyList.size()]);

            } catch (QueryException e) {
                // Error code 2043 returns the keys collected so far.
                if (e.getErrorCode() == 2043) {
                    return (PrimaryKey[])primaryKeyList.toArray(new PrimaryKey[primaryKeyList.size()]);
                }
                throw e;

            } finally {
                if (oReader != null) {
                    oReader.close();
                }
            }

        }
        else{
            return delegate.getPrimaryKeys(catalog, schemaPattern, tableNamePattern);
        }
    }

    @Override
    public ForeignKey[] getForeignKeys(String catalog, String schemaPattern, String tableName, int direction) throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if(catalog == null){
                catalog = StringHelper.defaultIfNull(this.properties.getProperty("database"), null);
            }
            if(schemaPattern == null){
                schemaPattern = StringHelper.defaultIfNull(this.properties.getProperty("schema"), null);
            }
            boolean ignoreCase = this.properties.getBooleanProperty("ignorecase", false);
            QueryResult oReader = null;
            List foreignKeyList = new ArrayList();
            try {
                // buildShowKeysSql upper-cases the name parts when ignorecase is true, so the
                // scope sent to the server is upper-case while the rows are still filtered on the
                // client.
                String sql = this.buildShowKeysSql(catalog, schemaPattern, tableName, direction == 1 ? "IMPORTED" : "EXPORTED", ignoreCase);
                oReader = QueryExecutor.executeQuerySimple(sql, properties);
                while (oReader.next()) {
                    String pkTableCatalog = (String)oReader.getValue(1, java.sql.Types.VARCHAR);
                    String pkTableSchem = (String)oReader.getValue(2, java.sql.Types.VARCHAR);
                    String pkTableName = (String)oReader.getValue(3, java.sql.Types.VARCHAR);
                    String pkColumnName = (String)oReader.getValue(4, java.sql.Types.VARCHAR);
                    String fkTableCatalog = (String)oReader.getValue(5, java.sql.Types.VARCHAR);
                    String fkTableSchem = (String)oReader.getValue(6, java.sql.Types.VARCHAR);
                    String fkTableName = (String)oReader.getValue(7, java.sql.Types.VARCHAR);
                    String fkColumnName = (String)oReader.getValue(8, java.sql.Types.VARCHAR);
                    // Column 9 is requested as SMALLINT and cast to Short before unboxing into the
                    // key sequence.
                    short keySequence = (Short) oReader.getValue(9, java.sql.Types.SMALLINT);
                    String updateRule = (String)oReader.getValue(10, java.sql.Types.VARCHAR);
                    String deleteRule = (String)oReader.getValue(11, java.sql.Types.VARCHAR);
                    String deferrability = (String)oReader.getValue(14, java.sql.Types.VARCHAR);
                    String rely = (String)oReader.getValue(15, java.sql.Types.VARCHAR);
                    // Example: direction 1 with tableName "ORDERS" keeps rows whose column 7
                    // (foreign-key table) is "ORDERS". Direction 2 keeps rows whose column 3
                    // (primary-key table) is "ORDERS".
                    boolean isCatalogOK = (catalog == null || (ignoreCase ? catalog.equalsIgnoreCase(direction == 1 ? fkTableCatalog : pkTableCatalog) : catalog.equals(direction == 1 ? fkTableCatalog : pkTableCatalog)));
                    if (!isCatalogOK) continue;
                    boolean isSchemaOK = (schemaPattern == null || (ignoreCase ? schemaPattern.equalsIgnoreCase(direction == 1 ? fkTableSchem : pkTableSchem) : schemaPattern.equals(direction == 1 ? fkTableSchem : pkTableSchem)));
                    if (!isSchemaOK) continue;
                    boolean isTableOK = (tableName == null || (ignoreCase ? tableName.equalsIgnoreCase(direction == 1 ? fkTableName : pkTableName) : tableName.equals(direction == 1 ? fkTableName : pkTableName)));
                    if (!isTableOK) continue;
                    // Note the constructor takes deleteRule before updateRule; the deferrability
                    // text is converted to a DatabaseMetaData constant by mapDeferrability.
                    foreignKeyList.add(new ForeignKey(keySequence, pkTableCatalog, pkTableSchem, pkTableName, pkColumnName, fkTableCatalog, fkTableSchem, fkTableName, fkColumnName, deleteRule, updateRule, mapDeferrability(deferrability), null));
                }
                return (ForeignKey[])foreignKeyList.toArray(new ForeignKey[foreignKeyList.size()]);

            } catch (QueryException e) {
                // Error code 2043 returns the foreign keys gathered so far.
                if (e.getErrorCode() == 2043) {
                    return (ForeignKey[])foreignKeyList.toArray(new ForeignKey[foreignKeyList.size()]);
                }
                throw e;

            } finally {
                if (oReader != null) {
                    oReader.close();
                }
            }
        }
        else{
            return delegate.getForeignKeys(catalog, schemaPattern, tableName, direction);
        }

    }

    @Override
    public ClientInfoProperty[] getClientInfoProperties(String catalog, String schemaPattern, String tableNamePattern)
            throws Exception {
        return ClientInfoPopulator.populate(this.properties, catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public Procedure[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if(catalog == null){
                catalog = StringHelper.defaultIfNull(this.properties.getProperty("database"), null);
            }
            QueryResult oReader = null;
            List procedureList = new ArrayList();
            try {
                boolean  builtin = this.properties.getBooleanProperty("EnableBuiltInProcedure", true);
                boolean ignoreCase = this.properties.getBooleanProperty("ignorecase", false);
                String sql = this.buildShowProceduresSql(catalog, schemaPattern, procedureNamePattern, builtin);
                oReader = QueryExecutor.executeQuerySimple(sql, properties);
                while (oReader.next()) {
                    // Positions used here: 10 database, 2 schema, 1 name, 9 the text stored as the
                    // argument signature.
                    String catalogName = (String)oReader.getValue(10, java.sql.Types.VARCHAR);
                    String schemaName = (String)oReader.getValue(2, java.sql.Types.VARCHAR);
                    String name = (String)oReader.getValue(1, java.sql.Types.VARCHAR);
                    String argumentSignature = (String)oReader.getValue(9, java.sql.Types.VARCHAR);
                    boolean isCatalogOK = (catalog == null || (ignoreCase ? catalogName.equalsIgnoreCase(catalog) : catalogName.equals(catalog)));
                    if (!isCatalogOK) {
                        continue;
                    }
                    boolean isSchemaOK = (schemaPattern == null || (ignoreCase ? schemaName.equalsIgnoreCase(schemaPattern) : schemaName.equals(schemaPattern)));
                    if (!isSchemaOK) continue;
                    boolean isProcOK = (procedureNamePattern == null || (ignoreCase ? name.equalsIgnoreCase(procedureNamePattern) : name.equals(procedureNamePattern)));
                    if (!isProcOK) continue;
                    procedureList.add(new Procedure(catalogName, schemaName, name, null, argumentSignature, null));
                }
                return (Procedure[])procedureList.toArray(new Procedure[procedureList.size()]);

            } catch (QueryException e) {
                // Error code 2043 returns the procedures collected so far.
                if (e.getErrorCode() == 2043) {
                    return (Procedure[])procedureList.toArray(new Procedure[procedureList.size()]);
                }
                throw e;

            } finally {
                if (oReader != null) {
                    oReader.close();
                }
            }

        }
        else{
            return delegate.getProcedures(catalog, schemaPattern, procedureNamePattern);
        }
    }

    @Override
    public ProcedureColumn[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        // The built-in OAuth helpers are always answered by the delegate
        if (StringHelper.equalsIgnoreCase(procedureNamePattern, "GetSSOAuthorizationURL")
        || StringHelper.equalsIgnoreCase(procedureNamePattern, "GetOAuthAccessToken")
        || StringHelper.equalsIgnoreCase(procedureNamePattern, "GetOAuthAuthorizationURL")
        || StringHelper.equalsIgnoreCase(procedureNamePattern, "RefreshOAuthAccessToken")
        ){
            return  delegate.getProcedureColumns(catalog, schemaPattern, procedureNamePattern);
        }
        if (properties.getBooleanProperty("enablearrow", true)) {
            if (StringHelper.isNullOrEmpty(catalog)) {
                catalog = StringHelper.defaultIfNull(this.properties.getProperty("database"), null);
            }
            if (StringHelper.isNullOrEmpty(schemaPattern)) {
                schemaPattern = StringHelper.defaultIfNull(this.properties.getProperty("schema"), null);
            }
            QueryResult oReader = null;
            QueryResult desReader = null;
            List columnList = new ArrayList();
            try {
                boolean builtin = this.properties.getBooleanProperty("EnableBuiltInProcedure", true);
                String sql = this.buildShowProceduresSql(catalog, schemaPattern, procedureNamePattern, builtin);
                oReader = QueryExecutor.executeQuerySimple(sql, properties);
                while (oReader.next()) {
                    String catalogName = (String)oReader.getValue(10, java.sql.Types.VARCHAR);
                    String schemaName = (String)oReader.getValue(2, java.sql.Types.VARCHAR);
                    String name = (String)oReader.getValue(1, java.sql.Types.VARCHAR);
                    // This method reads the signature from column 8 and a description from column
                    // 9, which is attached to every entry built for the procedure.
                    String argumentSignature = (String)oReader.getValue(8, java.sql.Types.VARCHAR);
                    String description = (String)oReader.getValue(9, java.sql.Types.VARCHAR);
                    boolean isBuiltin = StringHelper.toBoolean((String)oReader.getValue(3, java.sql.Types.VARCHAR), false);
                    // Matching here always ignores case, whatever "ignorecase" says.
                    boolean isCatalogOK = (catalog == null || catalogName.equalsIgnoreCase(catalog));
                    if (!isCatalogOK) {
                        continue;
                    }
                    boolean isSchemaOK = (schemaPattern == null || schemaName.equalsIgnoreCase(schemaPattern));
                    if (!isSchemaOK) {
                        continue;
                    }
                    boolean isProcOK = (procedureNamePattern == null || name.equalsIgnoreCase(procedureNamePattern));
                    if (!isProcOK) {
                        continue;
                    }
                    // The first matching row that is built in ends the whole call with no
                    // columns, even if other procedure rows follow.
                    if (isBuiltin) {
                        return new ProcedureColumn[0];
                    }
                    // Keeps the text between the first '(' and the first ')'. Example: "P(NUMBER,
                    // VARCHAR)" gives "NUMBER, VARCHAR", which fills the parentheses of the DESC
                    // statement.
                    String procArguments = argumentSignature.substring(argumentSignature.indexOf('(') + 1, argumentSignature.indexOf(")"));
                    sql = this.buildDescProcedureSql(catalogName, schemaName, name, procArguments);
                    desReader = QueryExecutor.executeQuerySimple(sql, properties);
                    // Counter: a signature row adds 1 and a returns row adds 2. The scan stops
                    // only when the counter is exactly 2, meaning returns came before any
                    // signature. Example: returns first gives 2 and the loop stops. Signature then
                    // returns gives 1, then 3, and the loop reads to the end.
                    int isReturnOK = 0;
                    String resultDataType = null;
                    while (desReader.next()) {
                        String property = (String)desReader.getValue(0, java.sql.Types.VARCHAR);
                        String value = (String)desReader.getValue(1, java.sql.Types.VARCHAR);
                        if (StringHelper.equalsIgnoreCase(property, "signature")) {
                            isReturnOK++;
                            procArguments = value;
                        }
                        else if (StringHelper.equalsIgnoreCase(property, "returns")) {
                            isReturnOK += 2;
                            resultDataType = value;
                        }
                        if (isReturnOK == 2) {
                            break;
                        }
                        continue;
                    }
                    // Closed per procedure because desReader is reassigned on the next row and the
                    // finally block closes only oReader.
                    desReader.close();
                    // A procedure whose DESC output has no "returns" value adds nothing, not even
                    // its arguments.
                    if (StringHelper.isNullOrEmpty(resultDataType)) {
                        continue;
                    }
                    SizeInfoFactory sizeInfoFactory = this.properties.getSizeInfoFactory();
                    if (!StringHelper.isEqual(resultDataType, "TABLE", true)) {
                        int startIdx = -1, endIdx = -1;
                        // A '(' or ')' at position 0 is not counted, so only a type name followed
                        // by parentheses is split.
                        if (resultDataType.indexOf("(") > 0) {
                            startIdx = resultDataType.indexOf('(');
                        }
                        if (resultDataType.indexOf(")") > 0) {
                            endIdx = resultDataType.indexOf(')');
                        }
                        int detailprecision = -1;
                        int detailscale = -1;
                        // Example: "NUMBER(38,2)" gives detail "38,2", precision 38, scale 2 and
                        // type "NUMBER". "VARCHAR(100)" gives precision 100 and leaves scale at
                        // -1.
                        if (startIdx > 0 && endIdx > 0) {
                            String dataTypeDetail = resultDataType.substring(startIdx + 1, endIdx);
                            String[] arr = StringHelper.split(dataTypeDetail, true, ",");
                            detailprecision = StringHelper.parseInt(arr[0], -1);
                            if (arr.length == 2) {
                                detailscale = StringHelper.parseInt(arr[1], -1);
                            }
                            resultDataType = resultDataType.substring(0, startIdx);
                        }
                        // When the type text splits into more than one word on spaces, only the
                        // first word is kept as the type name.
                        String[] dataTypePairs = StringHelper.split(resultDataType, true, " ");
                        if (dataTypePairs.length > 1) {
                            resultDataType = dataTypePairs[0];
                        }


                        int jdbcType = QueryExecutor.mapSnowflakeTypeToJdbc(resultDataType, detailprecision, detailscale, this.properties.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false), this.properties.getBooleanProperty("DowncastNumbers", true));
                        // For VARCHAR the single number read from the parentheses is used as the
                        // length. Precision and scale are passed for every type.
                        TypeSizeInfo typeInfo = sizeInfoFactory.createSizeInfo(jdbcType, jdbcType == java.sql.Types.VARCHAR ? detailprecision : -1, detailprecision, detailscale);
                        // The return value is named after the procedure itself, giving
                        // [catalog].[schema].[proc].[@proc].
                        String fullQualifiedName = StringHelper.format("[{0}].[{1}].[{2}].[@{3}]", new String[]{catalogName, schemaName, name, name});
                        List extraArray = new ArrayList();
                        extraArray.add("sf_bindingtype");
                        extraArray.add(QueryExecutor.mapJdbcTypeToSnowflake(jdbcType, resultDataType));
                        // The return entry is passed the literal kind 6, while the argument
                        // entries below use DatabaseMetaData.procedureColumnIn.
                        columnList.add(new ProcedureColumn(0, fullQualifiedName, catalogName, schemaName, name, name, 6, jdbcType, typeInfo.columnSize, typeInfo.decimalDigits, typeInfo.charOctetLength, true, true, resultDataType, description, extraArray));
                    }
                    else {
                        int startIdx = -1, endIdx = -1;
                        if (resultDataType.indexOf("(") >= 0) {
                            startIdx = procArguments.indexOf('(');
                        }
                        if (resultDataType.indexOf(")") > 0) {
                            endIdx = procArguments.indexOf(')');
                        }
                        if (startIdx >= 0 && endIdx > 0) {
                            resultDataType = procArguments.substring(startIdx + 1, endIdx);
                        }
                        // Each comma-separated entry that splits into exactly two words becomes
                        // one result column, named by the first word and typed by the second.
                        // Entries with any other word count are skipped.
                        String[] columnPairs = StringHelper.split(resultDataType, true, ",");
                        for (int i = 0; i < columnPairs.length; ++i) {
                            String[] nameAndType = StringHelper.split(columnPairs[i], true, " ");
                            if (nameAndType.length == 2) {
                                String colName = nameAndType[0];
                                String dataType = nameAndType[1];
                                // Table-result columns are mapped with precision and scale 0,
                                // since no size information is parsed for them.
                                int jdbcType = QueryExecutor.mapSnowflakeTypeToJdbc(dataType, 0, 0, this.properties.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false), this.properties.getBooleanProperty("DowncastNumbers", true));
                                // These entries carry no size, so VARCHAR columns get the fixed
                                // column size MAX_LENGTH and other types get -1.
                                TypeSizeInfo typeInfo = sizeInfoFactory.createSizeInfo(jdbcType, (jdbcType == java.sql.Types.VARCHAR) ? SizeInfoFactory.MAX_LENGTH : -1, -1, -1);
                                String fullQualifiedName = StringHelper.format("[{0}].[{1}].[{2}].[@{3}]", new String[]{catalogName, schemaName, name, colName});
                                List extraArray = new ArrayList();
                                extraArray.add("sf_bindingtype");
                                extraArray.add(QueryExecutor.mapJdbcTypeToSnowflake(jdbcType, dataType));
                                columnList.add(new ProcedureColumn(0, fullQualifiedName, catalogName, schemaName, name, colName, 6, jdbcType, typeInfo.columnSize, typeInfo.decimalDigits, typeInfo.charOctetLength, true, true, dataType, description, extraArray));
                            }
                        }
                    }
                    // procArguments holds the DESC "signature" value when that row was read,
                    // otherwise the list taken from the SHOW row. Example: "(A NUMBER, B VARCHAR)"
                    // is reduced to "A NUMBER, B VARCHAR" and yields IN entries A and B. A bare
                    // type list such as "NUMBER, VARCHAR" yields none, because its entries have
                    // only one word.
                    int startIdx = -1, endIdx = -1;
                    if (procArguments.indexOf("(") >= 0) {
                        startIdx = procArguments.indexOf('(');
                    }
                    if (procArguments.indexOf(")") > 0) {
                        endIdx = procArguments.indexOf(')');
                    }
                    if (startIdx >= 0 && endIdx > 0) {
                        procArguments = procArguments.substring(startIdx + 1, endIdx);
                    }
                    String[] arguments = StringHelper.split(procArguments, true, ",");
                    for (int j = 0; j < arguments.length; ++j) {
                        String[] pairs = StringHelper.split(arguments[j], true, " ");
                        if (pairs.length == 2) {
                            String argName = pairs[0];
                            String sType = pairs[1];
                            int metaDataType = QueryExecutor.mapSnowflakeTypeToJdbc(sType, 0, 0, this.properties.getBooleanProperty("_persist_jdbc_treat_decimal_as_int", false), this.properties.getBooleanProperty("DowncastNumbers", true));
                            TypeSizeInfo typeInfo = sizeInfoFactory.createSizeInfo(metaDataType, (metaDataType == java.sql.Types.VARCHAR) ? SizeInfoFactory.MAX_LENGTH : -1, -1, -1);
                            String fullQualifiedName = StringHelper.format("[{0}].[{1}].[{2}].[@{3}]", new String[]{catalogName, schemaName, name, argName});
                            List extraArray = new ArrayList();
                            extraArray.add("sf_bindingtype");
                            extraArray.add(QueryExecutor.mapJdbcTypeToSnowflake(metaDataType, sType));
                            // Each argument is reported as DatabaseMetaData.procedureColumnIn with
                            // its own binding type in the extra list.
                            columnList.add(new ProcedureColumn(0, fullQualifiedName, catalogName, schemaName, name, argName, DatabaseMetaData.procedureColumnIn, metaDataType, typeInfo.columnSize, typeInfo.decimalDigits, typeInfo.charOctetLength, true, true, sType, description, extraArray));
                        }
                    }
                }
                return (ProcedureColumn[])columnList.toArray(new ProcedureColumn[columnList.size()]);

            } catch (QueryException e) {
                // Error code 2043 returns the entries built so far.
                if (e.getErrorCode() == 2043) {
                    return (ProcedureColumn[])columnList.toArray(new ProcedureColumn[columnList.size()]);
                }
                throw e;

            } finally {
                if (oReader != null) {
                    oReader.close();
                }
            }

        }
        else{
            return delegate.getProcedureColumns(catalog, schemaPattern, procedureNamePattern);
        }
    }

    @Override
    public SqlStatement createStatement(QueryRequest request) throws Exception
    {
        SqlStatement nativeStatement = tryNativeQuery(request);
        if (nativeStatement != null)
        {
            return nativeStatement;
        }

        if (request.getSession().getSelect() instanceof NativeQueryTableSource)
        {
            return new LegacyStatement(properties, request);
        }

        return new ArrowStatement(properties, request);
    }

    @Override
    public ExecutionResult execute(SqlStatement stmt) throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if (stmt instanceof  ArrowStatement) {
                ArrowStatement arrowStatement = (ArrowStatement)stmt;
                return arrowStatement.getExecutionResult();
            }
        }
        return delegate.execute(stmt);
    }

    @Override
    public QueryResult executeQuery(SqlStatement stmt, SessionStatement state, int flags) throws Exception {
        String procedureName = null;
        SessionContext session = stmt.getRequest().getSession();
        StatementType stmtType = session.getStatementType();
        if(stmtType == StatementType.CALL && session.getCallInfo() != null)
        {
            procedureName = session.getCallInfo().getName();
        }
        else if(stmtType == StatementType.EXEC && session.getExecInfo() != null)
        {
            procedureName = session.getExecInfo().getProcedureName();
        }
        else if(stmtType == StatementType.SP)
        {
            // The name is read from the session's SQL text through StageNameFactory and
            // StageNameParser.
            procedureName = StageNameFactory.parse(new StageNameParser(session.getSql())).getName();
        }
        if (StringHelper.equalsIgnoreCase(procedureName, "GetSSOAuthorizationURL")
                || StringHelper.equalsIgnoreCase(procedureName, "GetOAuthAccessToken")
                || StringHelper.equalsIgnoreCase(procedureName, "GetOAuthAuthorizationURL")
                || StringHelper.equalsIgnoreCase(procedureName, "RefreshOAuthAccessToken")
        ) {
            return delegate.executeQuery(stmt, state, flags);
        }

        if(properties.getBooleanProperty("enablearrow", true)) {
            if (stmt instanceof  ArrowStatement) {
                ArrowStatement arrowStatement = (ArrowStatement)stmt;
                return arrowStatement.executeQuery(state, flags);
            }
            else {
                // A statement of another kind is run through a new ArrowStatement built from its
                // request. The new object is not stored, and the caller keeps its original
                // statement.
                ArrowStatement arrowStatement = new ArrowStatement(properties, stmt.getRequest());
                return arrowStatement.executeQuery(state, flags);
            }
        }
        else{
            return delegate.executeQuery(stmt, state, flags);
        }
    }

    @Override
    public void testConnection() throws Exception {
        delegate.testConnection();
        ArrowStatement arrowStatement = null;
        QueryResult reader = null;
        try{
            SessionContext sessionContext = SessionContext.of("select CURRENT_VERSION();");
            QueryRequest request = new QueryRequest(sessionContext, 1);
            arrowStatement = new ArrowStatement(properties, request);
            reader = arrowStatement.executeQuery(null, 0);
            if (!reader.next()) {
                throw new Exception("Check version failed.");
            }
        }
        catch (Exception e)
        {
            throw new Exception("Test connection failed, error: " + StringHelper.errorMessage(e));
        }
        finally {
            if(reader != null)
                reader.close();
            if(arrowStatement != null)
                arrowStatement.close();
        }
    }

    @Override
    public void initializeSession() throws Exception {
        delegate.initializeSession();
        String authScheme = properties.getProperty("authscheme");
        if ((StringHelper.equalsIgnoreCase(authScheme, "OAuth") || StringHelper.equalsIgnoreCase(authScheme, "PKCE")) &&
                (StringHelper.equalsIgnoreCase(properties.getProperty("initiateoauth"), "OFF")))
        {
            return;
        }

        StringBuilder sqlBuilder = new StringBuilder();
        if( !StringHelper.isNullOrEmpty( properties.getProperty("warehouse") ) ) {
            String  wh = properties.getProperty("warehouse");
            sqlBuilder.append("USE WAREHOUSE ").append(QueryExecutor.escapeAndFormatString(wh));
            QueryExecutor.executeQuerySimple(sqlBuilder.toString(), properties);
            // Clears the builder so the next USE statement starts empty instead of being appended
            // to the previous one.
            sqlBuilder.setLength(0);
            if ( !StringHelper.isNullOrEmpty( properties.getProperty("database") ) ) {
                String db = properties.getProperty("database");
                sqlBuilder.append("USE DATABASE ").append(QueryExecutor.escapeAndFormatString(db));
                QueryExecutor.executeQuerySimple(sqlBuilder.toString(), properties);
                sqlBuilder.setLength(0);
                if ( !StringHelper.isNullOrEmpty( properties.getProperty("schema") ) ) {
                    String schema = properties.getProperty("schema");
                    sqlBuilder.append("USE SCHEMA ").append(QueryExecutor.escapeAndFormatString(schema));
                    QueryExecutor.executeQuerySimple(sqlBuilder.toString(), properties);
                }
            }
        }
    }

    @Override
    public void reset() throws Exception {
        delegate.reset();
    }

    @Override
    public void onClose() throws Exception {

    }

    @Override
    public void setAutoCommit(boolean value) throws Exception {
        // With arrow enabled the ALTER SESSION is sent here, only when the value differs from
        // the cached one (repeating the same value costs no round trip). The delegate is told in every case.
        if (properties.getBooleanProperty("enablearrow", true)
                && value != getAutoCommit()){
            QueryExecutor.executeQuerySimple(QueryExecutor.buildAlterSessionSql("autocommit", value ? "True" : "False"), properties);
            // Updated only after the ALTER SESSION returns. If that call throws, the cache keeps
            // its old value and the delegate is not called.
            autoCommitCache = value;
        }
        delegate.setAutoCommit(value);
    }

    @Override
    public void commit() throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            QueryExecutor.executeQuerySimple("commit", properties);
        }
        delegate.commit();
    }

    @Override
    public void rollback() throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            QueryExecutor.executeQuerySimple("rollback", properties);
        }
        delegate.rollback();
    }

    @Override
    public void setHoldability(int value) throws Exception {

    }

    @Override
    public void closeStatement(SqlStatement statement) throws Exception {
        if (properties.getBooleanProperty("enablearrow", true)) {
            if (statement instanceof  ArrowStatement) {
               ArrowStatement arrowStatement = (ArrowStatement)statement;
               arrowStatement.cancel();
            }
        }
        delegate.closeStatement(statement);
    }

    @Override
    public void executeStatement(SqlStatement stmt, SessionContext session) throws Exception {
        // One more pass is granted when an interrupted session could be re-established
        int retryCount = 1;
        // Worked count: retryCount starts at 1. A clean pass takes it to 0 in the try and to -1 in
        // finally, and the loop ends. An interrupted pass whose session re-initializes goes 1 → 2
        // → 1, so it runs again. This repeats as long as re-initialization keeps succeeding. If
        // re-initialization fails, the interruption is rethrown.
        do {
            try{
                // Created once and kept in the field, so retries in this loop and later calls
                // reuse the same executor.
                if (executor == null)
                {
                    executor = new RetryingExecutor(properties);
                }
                executor.execute(stmt, session);
                --retryCount;
                break;
            }
            catch (SnowflakeException e) {
                // Only QueryInterruptedException is retried; any other SnowflakeException leaves
                // the loop at once.
                if (!StringHelper.isInstance(e, QueryInterruptedException.class))
                {
                    throw e;
                }

                // handleRetry replaces the session token in properties and re-runs
                // initializeSession before the next pass.
                boolean doRetry = handleRetry(e);
                if (doRetry) {
                    retryCount++;
                }
                else {
                    throw e;
                }
            }
            finally {
                --retryCount;
            }
        } while (retryCount > 0);

    }

    @Override
    public void executeStatementWithBindings(SqlStatement stmt, SessionContext session, SessionStatement state) throws Exception {
        int retryCount = 1;
        // Same counting as executeStatement: every interruption with a successful
        // re-initialization earns one more pass. After a failed re-initialization the interruption,
        // like any other SnowflakeException, is rethrown.
        do {
            try{

                if (executor == null)
                {
                    executor = new RetryingExecutor(properties);
                }
                // Same flow as executeStatement, but the statement state is also handed to the
                // executor.
                executor.execute(stmt, session, state);
                --retryCount;
                break;
            }
            catch (SnowflakeException e) {
                if (!StringHelper.isInstance(e, QueryInterruptedException.class))
                {
                    throw e;
                }

                boolean doRetry = handleRetry(e);
                if (doRetry) {
                    retryCount ++;
                }
                else {
                    throw e;
                }
            }
            finally {
                --retryCount;
            }

        }while (retryCount > 0);

    }

    @Override
    public void close() throws Exception {
        if (executor != null)
        {
            executor.close();
            executor = null;
        }
    }

    @Override
    public int[] executeBatch() throws Exception {
        int retryCount = 1;
        int[] counts = new int[0];
        do {
            try{
                // When the executor is null the try block does nothing, and only the finally
                // decrement runs.
                if (executor != null)
                {
                    counts = executor.executeBatch();
                    --retryCount ;
                    break;
                }
            }
            catch (SnowflakeException e) {
                if (StringHelper.isInstance(e, QueryInterruptedException.class))
                {
                    boolean doRetry = handleRetry(e);
                    if (doRetry) {
                        retryCount ++;
                    }
                    else {
                        throw e;
                    }
                }
                else {
                    throw e;
                }
            }
            finally {
                --retryCount ;
            }
        }
        while (retryCount > 0);
        return counts;
    }

    @Override
    public int getUpdateCount(int index) {
        if (executor == null)
        {
            return 0;
        }
        return executor.getUpdateCount(index);
    }

    @Override
    public Exception getError(int index) {
        if (executor == null)
        {
            return null;
        }
        return executor.getError(index);
    }

    @Override
    public int getSize() {
        if (executor == null)
        {
            return 0;
        }
        return executor.getSize();
    }

    @Override
    public StatementBase createBaseStatement(QueryRequest request) throws Exception
    {
        return statementFactory.createStatement(request);
    }

    @Override
    public StatementBase createPreparedStatement(QueryRequest request) throws Exception
    {
        return statementFactory.createPreparedStatement(request);
    }

    @Override
    public void configure(ConfigSource props)
    {
        statementFactory.configure(props);
    }

    @Override
    public boolean handleRetry(Exception e) {

        boolean reinitialized = false;
        if(StringHelper.isInstance(e, QueryInterruptedException.class)){
            try
            {
                String previousSessionToken = properties.getProperty("_persist_sessiontoken");
                properties.setProperty("_persist_previous_sessiontoken", previousSessionToken);
                properties.setProperty("_persist_sessiontoken", "");
                initializeSession();
                reinitialized = true;
            }
            catch (Exception ex)
            {
                // a failed re-initialization simply means no retry
            }

        }
        return reinitialized;
    }

    @Override
    public void onError(Exception e)
    {


    }

    private String getDatabasesSql() throws Exception {
        return "SHOW DATABASES IN ACCOUNT";
    }

    /**
     * Example: catalog "DB" gives "SHOW SCHEMAS IN " followed by the escaped name; null gives
     * "SHOW SCHEMAS " with no scope.
     */
    private String buildShowSchemasSql(String catalog) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SHOW SCHEMAS ");
        if (catalog != null) {
            sql.append("IN ").append(QueryExecutor.escapeAndFormatString(catalog));
        }
        return sql.toString();
    }

    /**
     * Chooses TABLES, VIEWS or OBJECTS and appends a scope. A null catalog gives IN ACCOUNT even
     * when a schema is given. Example: types {"TABLE"}, catalog "DB", schema null gives "SHOW
     * TABLES IN DATABASE " plus the escaped name, and sets only slot 1.
     */
    private String buildShowObjectsSql(boolean includeTableTypes, String catalog, String schema, String tableName, String[] tableTypes, boolean[] isViewOrTable) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SHOW ");
        boolean bIsView = false;
        boolean bIsTable = false;
        // TABLES or VIEWS is chosen only for exactly one requested type. isViewOrTable tells the
        // caller which one, because the two SHOW results have different column layouts.
        if (!includeTableTypes && tableTypes!= null && tableTypes.length == 1)
        {
            if (StringHelper.equalsIgnoreCase(tableTypes[0], "VIEW"))
            {
                bIsView = true;
            }
            else if (StringHelper.equalsIgnoreCase(tableTypes[0], "TABLE"))
            {
                bIsTable = true;
            }
            isViewOrTable[0] = bIsView;
            isViewOrTable[1] = bIsTable;
            if (bIsTable)
            {
                sql.append("TABLES ");
            }
            if (bIsView)
            {
                sql.append("VIEWS ");
            }
        }
        else
        {
            isViewOrTable[0] = false;
            isViewOrTable[1] = false;
            sql.append("OBJECTS ");
        }
        // The scope widens to the account when the catalog is null and to the database when only
        // the schema is null.
        if(catalog == null) {
            sql.append("IN ACCOUNT");
        } else if(schema == null) {
            sql.append("IN DATABASE ").append(QueryExecutor.escapeAndFormatString(catalog));
        } else {
            sql.append("IN SCHEMA ").append(QueryExecutor.escapeAndFormatString(catalog))
                    .append(".").append(QueryExecutor.escapeAndFormatString(schema));
        }


        return  sql.toString();
    }

    /**
     * Selects five columns from the catalog's INFORMATION_SCHEMA.TABLES. Catalog, schema and name
     * become equality predicates joined with AND, and the type predicates form one OR group.
     * Example: catalog DB, schema S, types {"VIEW","TABLE"} with includeTableTypes true gives
     * TABLE_CATALOG = DB AND TABLE_SCHEMA = S AND (TABLE_TYPE = VIEW OR TABLE_TYPE = TABLE).
     */
    private String buildInformationSchemaTablesSql(boolean includeTableTypes, String catalog, String schema, String tableName, String[] tableTypes) throws Exception {
        SelectBuilder infoSchemaSelectBuilder = new SelectBuilder(new SqlDialect());
        infoSchemaSelectBuilder.setSource(new InformationSchemaParams(catalog, "INFORMATION_SCHEMA", "TABLES"));

        // The order of these columns is the order getTables reads by position 0 to 4.
        ColumnList columns = new ColumnList<>();
        columns.add(new ColumnExpression("TABLE_CATALOG"));
        columns.add(new ColumnExpression("TABLE_SCHEMA"));
        columns.add(new ColumnExpression("TABLE_NAME"));
        columns.add(new ColumnExpression("TABLE_TYPE"));
        columns.add(new ColumnExpression("COMMENT"));
        infoSchemaSelectBuilder.setColumns(columns);

        List predicates = new ArrayList<>();
        if(catalog != null)
        {
            predicates.add(Predicates.create("TABLE_CATALOG", ComparisonOperator.EQUAL, catalog));
        }
        if(schema != null)
        {
            predicates.add(Predicates.create( "TABLE_SCHEMA", ComparisonOperator.EQUAL, schema));
        }
        if(tableName != null)
        {
            predicates.add(Predicates.create( "TABLE_NAME", ComparisonOperator.EQUAL, tableName));
        }

        List tableTypePredicates = new ArrayList<>();
        if(tableTypes != null)
        {
            if(!includeTableTypes)
            {
                // Expand the generic JDBC table types into Snowflake's own type names
                List<String> lstTableTypes = new ArrayList<>();
                // Types other than VIEW, TABLE and BASE TABLE add nothing to the expanded list.
                for(String tableType : tableTypes)
                {
                    if (StringHelper.equalsIgnoreCase(tableType, "VIEW"))
                    {
                        for(int i = 0; i < SnowflakeTypeMapper.viewTypes.length; i++)
                        {
                            lstTableTypes.add(SnowflakeTypeMapper.viewTypes[i]);
                        }
                    }
                    else if (StringHelper.equalsIgnoreCase(tableType, "TABLE") || StringHelper.equalsIgnoreCase(tableType, "BASE TABLE"))
                    {
                        for (int i = 0; i < SnowflakeTypeMapper.tableTypes.length; i++)
                        {
                            lstTableTypes.add(SnowflakeTypeMapper.tableTypes[i]);
                        }
                    }
                }
                tableTypes = lstTableTypes.toArray(new String[lstTableTypes.size()]);
            }
            for(String tableType : tableTypes)
            {
                tableTypePredicates.add(Predicates.create("TABLE_TYPE", ComparisonOperator.EQUAL, tableType));
            }

        }
        // The type group is added only when it holds at least one predicate, so an empty expansion
        // leaves the types unfiltered.
        if (tableTypePredicates.size() > 0)
            predicates.add(Predicates.combine(tableTypePredicates, LogicalOperator.Or));
        infoSchemaSelectBuilder.setWhere(Predicates.combine(predicates, LogicalOperator.And));
        return new InformationSchemaQuery().build(infoSchemaSelectBuilder);


    }

    /**
     * The keyType word (PRIMARY, IMPORTED or EXPORTED) is inserted into SHOW … KEYS. The scope
     * narrows only while the leading parts are present. Example: catalog DB, schema S, table null
     * gives "SHOW PRIMARY KEYS IN SCHEMA " plus the escaped DB.S. A null catalog gives IN ACCOUNT
     * even when schema and table are set.
     */
    private String buildShowKeysSql(String catalog, String schema, String tableName,
                                    String keyType, boolean ignoreCase) throws Exception {
        // With ignoreCase on, the non-empty parts are upper-cased before escaping, so the server
        // receives upper-case names.
        if (ignoreCase)
        {
            catalog = StringHelper.isNullOrEmpty(catalog) ? catalog : catalog.toUpperCase();
            schema = StringHelper.isNullOrEmpty(schema) ? schema : schema.toUpperCase();
            tableName = StringHelper.isNullOrEmpty(tableName) ? tableName : tableName.toUpperCase();
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SHOW ").append(keyType).append(" KEYS ").append("IN ");
        if (catalog != null) {
            if (schema != null) {
                if (tableName != null) {
                    sql.append("TABLE ").append(QueryExecutor.escapeAndFormatString(catalog)).append(".").append(QueryExecutor.escapeAndFormatString(schema)).append(".").append(QueryExecutor.escapeAndFormatString(tableName));
                }
                else {
                    sql.append("SCHEMA ").append(QueryExecutor.escapeAndFormatString(catalog)).append(".").append(QueryExecutor.escapeAndFormatString(schema));
                }
            }
            else {
                sql.append("DATABASE ").append(QueryExecutor.escapeAndFormatString(catalog));
            }
        }
        else {
            sql.append("ACCOUNT");
        }

        return  sql.toString();

    }

    /**
     * Same upper-casing and scope narrowing as buildShowKeysSql, with the scope keyword placed
     * after IN: ACCOUNT, DATABASE, SCHEMA or TABLE.
     */
    private String buildShowColumnsSql(String catalog, String schema, String tableName, boolean ignoreCase) throws Exception {
        if (ignoreCase) {
            catalog = StringHelper.isNullOrEmpty(catalog) ? catalog : catalog.toUpperCase();
            schema = StringHelper.isNullOrEmpty(schema) ? schema : schema.toUpperCase();
            tableName = StringHelper.isNullOrEmpty(tableName) ? tableName : tableName.toUpperCase();
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SHOW COLUMNS ");
        if (catalog == null) {
            sql.append("IN ACCOUNT");
        }
        else if (schema == null) {
            sql.append("IN DATABASE ").append(QueryExecutor.escapeAndFormatString(catalog));
        }
        else if (tableName == null) {
            sql.append("IN SCHEMA ").append(QueryExecutor.escapeAndFormatString(catalog)).append(".").append(QueryExecutor.escapeAndFormatString(schema));
        }
        else {
            sql.append("IN TABLE ").append(QueryExecutor.escapeAndFormatString(catalog))
                    .append(".").append(QueryExecutor.escapeAndFormatString(schema))
                    .append(".").append(QueryExecutor.escapeAndFormatString(tableName));
        }

        return  sql.toString();
    }

    /**
     * builtin selects PROCEDURES; otherwise USER PROCEDURES. The scope follows catalog and schema
     * only, with a null catalog giving IN ACCOUNT.
     */
    private String buildShowProceduresSql(String catalog, String schema, String procedureName, boolean builtin) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("SHOW ");
        if (builtin) {
            sql.append("PROCEDURES ");
        }
        else {
            sql.append("USER PROCEDURES ");
        }
        if (catalog == null) {
            sql.append("IN ACCOUNT");
        }
        else if (schema == null) {
            sql.append("IN DATABASE ").append(QueryExecutor.escapeAndFormatString(catalog));
        }
        else {
            sql.append("IN SCHEMA ").append(QueryExecutor.escapeAndFormatString(catalog))
                    .append(".").append(QueryExecutor.escapeAndFormatString(schema));
        }
        return  sql.toString();
    }

    /**
     * Prefix rules: with catalog and schema the name becomes catalog.schema.name; with only a
     * schema it becomes schema.name; with only a catalog the bare name is used. dataTypes is
     * copied between the parentheses as given, without escaping.
     */
    private String buildDescProcedureSql(String catalog, String schema, String procedureName, String dataTypes) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("DESC PROCEDURE ");
        if (catalog == null)
        {
            if (schema != null)
            {
                sql.append(QueryExecutor.escapeAndFormatString(schema)).append(".");
            }
        }
        else
        {
            if (schema != null)
            {
                sql.append(QueryExecutor.escapeAndFormatString(catalog))
                        .append(".").append(QueryExecutor.escapeAndFormatString(schema)).append(".");
            }
        }

        sql.append(QueryExecutor.escapeAndFormatString(procedureName));
        sql.append("(");
        sql.append(dataTypes);
        sql.append(")");
        return  sql.toString();
    }

    /**
     * Null and any unrecognised text map to importedKeyNotDeferrable; the comparisons ignore case.
     */
    private int mapDeferrability(String deferrability) {
        if (deferrability == null) {
            return DatabaseMetaData.importedKeyNotDeferrable;
        }
        if (StringHelper.equalsIgnoreCase(deferrability, "NOT DEFERRABLE")) {
            return DatabaseMetaData.importedKeyNotDeferrable;
        }
        if (StringHelper.equalsIgnoreCase(deferrability, "INITIALLY DEFERRED")) {
            return DatabaseMetaData.importedKeyInitiallyDeferred;
        }
        if (StringHelper.equalsIgnoreCase(deferrability, "INITIALLY IMMEDIATE")) {
            return DatabaseMetaData.importedKeyInitiallyImmediate;
        }
        return DatabaseMetaData.importedKeyNotDeferrable;
    }

    // Joins the name parts with NUL separators into a lookup key
    private String buildKeyName(String catalog, String schema, String tableName, String columnName) {
        // Null and empty parts both add nothing, so they produce the same key. Each part is
        // followed by a NUL, so ("DB","S","T","ID") gives "DB\0S\0T\0ID\0" and part boundaries
        // cannot run together.
        StringBuilder key = new StringBuilder();
        if (!StringHelper.isNullOrEmpty(catalog)) {
            key.append(catalog);
        }
        key.append("\0");
        if (!StringHelper.isNullOrEmpty(schema)) {
            key.append(schema);
        }
        key.append("\0");
        if (!StringHelper.isNullOrEmpty(tableName)) {
            key.append(tableName);
        }
        key.append("\0");
        if (!StringHelper.isNullOrEmpty(columnName)) {
            key.append(columnName);
        }
        key.append("\0");
        return key.toString();
    }

    /**
     * Returns null, letting createStatement fall through, unless the request is a SELECT whose
     * only column is a wildcard over a native-query source named NativeQuery. A
     * NativeQueryTableSelect carrying LIMIT, ORDER BY, GROUP BY or HAVING raises an error instead.
     * The first argument's value becomes the SQL of a new session, and the flags, timeout and
     * extra values are copied from the original request.
     */
    private SqlStatement tryNativeQuery(QueryRequest request) throws Exception
    {
        SelectQuery oSelect = request.getSession().getSelect();
        StatementType stmtType = request.getSession().getStatementType();
        if (oSelect != null && stmtType == StatementType.SELECT) {
            ColumnList columns = oSelect.getColumns();
            // Any select list other than a single wildcard leaves the request to the other
            // statement kinds.
            if (columns.size() != 1) return null;
            if (!(columns.get(0) instanceof ColumnWildcard)) {
                return null;
            }
            InformationSchemaParams params = oSelect.getParams();
            if (!params.isNativeQuery()) {
                return null;
            }

            if (!StringHelper.equalsIgnoreCase(params.getTableName(), "NativeQuery")) {
                return null;
            }

            if (oSelect instanceof NativeQueryTableSelect) {
                NativeQueryTableSelect nativeQueryTableSelect = (NativeQueryTableSelect) oSelect;
                if (nativeQueryTableSelect.getLimitClause() != null ||
                        (nativeQueryTableSelect.getOrderByItems() != null && nativeQueryTableSelect.getOrderByItems().size() != 0) ||
                        (nativeQueryTableSelect.getGroupByItems() != null && nativeQueryTableSelect.getGroupByItems().size() != 0) ||
                        (nativeQueryTableSelect.getHavingItems() != null && nativeQueryTableSelect.getHavingItems().size() != 0)) {
                    throw ErrorFactory.create("NativeQuery",
                            "The query cannot be executed. When NativeQuery is used, only SELECT * FROM NativeQuery() is allowed.",
                            new Object[0]);

                }
            }

            // The first argument must be an ArgumentExpression, since the cast throws otherwise.
            // Its value is the SQL text that the new statement runs.
            ArgumentExpression prop = (ArgumentExpression) params.getArguments().getList().get(0);
            SessionContext oSession = SessionContext.of(prop.getValue());
            QueryRequest newRequest = new QueryRequest(oSession, request.getFlags(), request.getTimeout(), request.getExtra());
            NativeQueryStatement nativeQueryStatement = new NativeQueryStatement(properties, newRequest);
            // The statement is switched to native mode before it is returned to createStatement.
            nativeQueryStatement.setNativeMode(true);
            return nativeQueryStatement;
        }
        return null;
    }
}
