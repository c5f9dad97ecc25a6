package ZenlaRo;

/**
 * A named part of a parsed or generated SQL statement: a column, a parameter, an argument or a
 * function call. The name is what the statement calls it; the alias is an optional "AS" name.
 */
public abstract class Expression implements Node {
    private String name;
    private String alias;

    protected Expression(String name) {
        this(name, null);
    }

    protected Expression(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasAlias() {
        return alias != null && alias.length() > 0;
    }
}
