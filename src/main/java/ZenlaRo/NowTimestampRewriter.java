/*
 * Swaps a zero-argument NOW call for a CURRENT_TIMESTAMP function that keeps the alias and
 * arguments. matches checks the node type, name and argument count, while rewrite checks only the
 * name before it casts.
 */
package ZenlaRo;

/** Rewrites the NOW function into CURRENT_TIMESTAMP */
final class NowTimestampRewriter implements Rewriter {
    @Override
    public Node rewrite(Expression node) throws Exception {
        if (!StringHelper.equalsIgnoreCase("NOW", node.getName())) {
            return node;
        }

        // The cast succeeds only for TimestampFunction nodes, which matches checks.
        TimestampFunction function = (TimestampFunction)node;
        if (node.hasAlias()) {
            return new TimestampFunction("CURRENT_TIMESTAMP", function.getAlias(), function.getArguments());
        }
        else  {
            return new TimestampFunction("CURRENT_TIMESTAMP", function.getArguments());
        }
    }

    @Override
    public boolean matches(Expression node) {
        if (!(node instanceof TimestampFunction)) {
            return false;
        }

        TimestampFunction function = (TimestampFunction)node;
        // Example: now() matches, but NOW(1) does not, because its argument list has size 1.
        return StringHelper.equalsIgnoreCase("NOW", function.getName()) && 0 == function.getArguments().size();
    }
}
