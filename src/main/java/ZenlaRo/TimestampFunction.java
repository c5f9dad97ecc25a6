package ZenlaRo;

/** A call of a function that returns the current date or time, such as NOW() or CURRENT_TIMESTAMP. */
public class TimestampFunction extends Expression {
    private ColumnList<Expression> arguments;

    public TimestampFunction(String name, ColumnList<Expression> arguments) {
        this(name, null, arguments);
    }

    public TimestampFunction(String name, String alias, ColumnList<Expression> arguments) {
        super(name, alias);
        this.arguments = arguments == null ? new ColumnList<Expression>() : arguments;
    }

    public ColumnList<Expression> getArguments() {
        return arguments;
    }
}
