package ZenlaRo;

/**
 * The metadata operations of a connection delegate: each returns the rows of one
 * DatabaseMetaData call.
 */
public interface MetadataSource {
    Catalog[] getCatalogs() throws Exception;

    Schema[] getSchemas(String catalog) throws Exception;

    Table[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception;

    ColumnMetadata[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws Exception;

    PrimaryKey[] getPrimaryKeys(String catalog, String schemaPattern, String tableNamePattern) throws Exception;

    /** direction 1 lists imported keys, any other value exported keys. */
    ForeignKey[] getForeignKeys(String catalog, String schemaPattern, String tableName, int direction) throws Exception;

    ClientInfoProperty[] getClientInfoProperties(String catalog, String schemaPattern, String tableNamePattern)
            throws Exception;

    Procedure[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

    ProcedureColumn[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern)
            throws Exception;
}
