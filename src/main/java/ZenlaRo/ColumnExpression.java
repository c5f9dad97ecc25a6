package ZenlaRo;

/**
 * A column, optionally qualified by its table, and optionally paired with the value it takes (an
 * INSERT column or an UPDATE SET item).
 */
public class ColumnExpression extends Expression {
    private InformationSchemaParams table;
    private Expression value;

    public ColumnExpression(String name) {
        this(null, name, null);
    }

    public ColumnExpression(InformationSchemaParams table, String name) {
        this(table, name, null);
    }

    public ColumnExpression(InformationSchemaParams table, String name, Expression value) {
        super(name);
        this.table = table;
        this.value = value;
    }

    public InformationSchemaParams getTable() {
        return table;
    }

    public Expression getValue() {
        return value;
    }
}
