package ZenlaRo;

/**
 * A WHERE condition. This base class carries a condition the model does not break down, as its SQL
 * text; ComparisonCondition and LogicalCondition are the ones it does.
 */
public class Condition {
    private String text;

    protected Condition() {
    }

    public Condition(String text) {
        this.text = text;
    }

    /** The SQL text of a condition kept as written, null for the subclasses. */
    public String getText() {
        return text;
    }
}
