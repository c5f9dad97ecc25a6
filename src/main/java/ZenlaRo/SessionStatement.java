package ZenlaRo;

/** The state of one execution of a statement: the parameter values bound to its "?" in order. */
public class SessionStatement {
    private BindValueList parameters;

    public SessionStatement(BindValueList parameters) {
        this.parameters = parameters;
    }

    /** The bound values, the first for "?" number 1; null when nothing is bound. */
    public BindValueList getParameters() {
        return parameters;
    }
}
