/*
 * Holds one AND/OR node of a condition tree: two sub-conditions and the operator joining them,
 * fixed at construction and read back only through getters.
 */
package ZenlaRo;

/** Two conditions joined by AND or OR. */
public class LogicalCondition extends Condition {
    private Condition left;
    private LogicalOperator operator;
    private Condition right;

    public LogicalCondition(Condition left, LogicalOperator operator, Condition right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Condition getLeft() {
        return left;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public Condition getRight() {
        return right;
    }
}
