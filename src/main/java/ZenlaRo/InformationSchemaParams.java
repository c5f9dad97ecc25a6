package ZenlaRo;

/**
 * A table (or stage, or procedure) named by up to three parts, with an optional alias. A table
 * function in a FROM clause, such as NativeQuery('...'), is one too: it carries its arguments and
 * isNativeQuery() is true.
 */
public class InformationSchemaParams {
    private String database;
    private String schema;
    private String name;
    private String alias;
    private ColumnList<Expression> arguments;

    public InformationSchemaParams(String name) {
        this(null, null, name, null);
    }

    public InformationSchemaParams(String database, String schema, String name) {
        this(database, schema, name, null);
    }

    public InformationSchemaParams(String database, String schema, String name, String alias) {
        this.database = database;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
    }

    /** A table function source: name(arguments). */
    public InformationSchemaParams(String database, String schema, String name, String alias, ColumnList<Expression> arguments) {
        this(database, schema, name, alias);
        this.arguments = arguments;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /** Whether this is a table function source; its arguments are then not null. */
    public boolean isNativeQuery() {
        return arguments != null;
    }

    public ColumnList<Expression> getArguments() {
        return arguments;
    }
}
