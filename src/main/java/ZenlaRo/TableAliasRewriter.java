/*
 * Rewrites the WHERE condition of an UPDATE or DELETE statement taken from the session context.
 * apply reads the condition, rebuilds it, and stores the new tree back with setWhere. In the new
 * tree, column references name the target table, and a parameter compared with a column becomes
 * that column of the source table. The tree is rebuilt node by node, not altered in place.
 * Statements of any other kind are left untouched.
 */
package ZenlaRo;

/**
 * Rewrites a statement's conditions for a merge: target columns get the target alias, parameters
 * become the source (temp table) column named after the column they are compared with.
 */
public class TableAliasRewriter {
    private InformationSchemaParams target;
    private InformationSchemaParams source;

    public TableAliasRewriter(InformationSchemaParams target, InformationSchemaParams source) {
        this.target = target;
        this.source = source;
    }

    public void apply(SessionContext context) throws Exception {
        SqlStatement statement = context.getStatement();
        if (statement instanceof UpdateStatement) {
            ((UpdateStatement)statement).setWhere(rewrite(((UpdateStatement)statement).getWhere()));
        } else if (statement instanceof DeleteStatement) {
            ((DeleteStatement)statement).setWhere(rewrite(((DeleteStatement)statement).getWhere()));
        }
    }

    /**
     * Recurses through logical nodes. A null where clause, or any other kind of condition, is
     * returned as is.
     */
    private Condition rewrite(Condition condition) {
        if (condition instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition)condition;
            return new LogicalCondition(rewrite(logical.getLeft()), logical.getOperator(), rewrite(logical.getRight()));
        }
        if (condition instanceof ComparisonCondition) {
            ComparisonCondition comparison = (ComparisonCondition)condition;
            // Each side is rewritten with the opposite side as context, so a parameter can take
            // the name of the column it is compared with.
            return new ComparisonCondition(rewrite(comparison.getLeft(), comparison.getRight()), comparison.getOperator(), rewrite(comparison.getRight(), comparison.getLeft()));
        }
        return condition;
    }

    private Expression rewrite(Expression expression, Expression other) {
        // The parameter check must come first. In X = ?, the ? becomes the source's X and the X
        // side becomes the target's X. A parameter compared with a non-column stays a parameter.
        if (expression instanceof ParameterExpression && other instanceof ColumnExpression) {
            return new ColumnExpression(source, other.getName());
        }
        if (expression instanceof ColumnExpression) {
            return new ColumnExpression(target, expression.getName());
        }
        return expression;
    }
}
