package ZenlaRo;

/**
 * A literal or other argument as written in the statement. For a string literal the value is its
 * content without quotes; otherwise the value is the text as written.
 */
public class ArgumentExpression extends Expression {
    private String value;
    private String text;

    public ArgumentExpression(String value, String text) {
        super(null);
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    /** The SQL text of the argument, quotes included. */
    public String getText() {
        return text;
    }
}
