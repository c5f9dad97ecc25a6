/*
 * Holds a binary comparison as two expressions joined by a ComparisonOperator. The constructor
 * sets all three parts, and they are only read back through getters, with no setters or evaluation
 * here.
 */
package ZenlaRo;

/** left operator right, for example Target.ID = Source.ID. */
public class ComparisonCondition extends Condition {
    private Expression left;
    private ComparisonOperator operator;
    private Expression right;

    public ComparisonCondition(Expression left, ComparisonOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
    }
}
