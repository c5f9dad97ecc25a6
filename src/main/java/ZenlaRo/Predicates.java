package ZenlaRo;

import java.util.List;

/** Builds the conditions of generated metadata queries. */
public final class Predicates {
    private Predicates() {
    }

    /** column operator 'value', the value written as a string literal. */
    public static Condition create(String column, ComparisonOperator operator, String value) {
        String literal = value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
        return new ComparisonCondition(new ColumnExpression(column), operator, new ArgumentExpression(value, literal));
    }

    /** Joins the conditions with the operator; null for an empty list, the condition itself for one. */
    public static Condition combine(List conditions, LogicalOperator operator) {
        Condition result = null;
        for (Object item : conditions) {
            Condition condition = (Condition)item;
            result = result == null ? condition : new LogicalCondition(result, operator, condition);
        }
        return result;
    }
}
