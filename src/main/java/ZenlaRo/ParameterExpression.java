package ZenlaRo;

/** A bind parameter. A "?" of a parsed statement is named by its 1-based position. */
public class ParameterExpression extends Expression {
    public ParameterExpression(String name) {
        super(name);
    }
}
