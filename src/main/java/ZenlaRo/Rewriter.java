package ZenlaRo;

/** A dialect's rewrite of one kind of expression; SessionContext applies it where matches is true. */
public interface Rewriter {
    boolean matches(Expression node);

    /** The node to write in place of the matched one. */
    Node rewrite(Expression node) throws Exception;
}
