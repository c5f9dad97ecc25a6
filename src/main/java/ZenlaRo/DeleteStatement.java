/*
 * Keeps the WHERE condition of a DELETE statement; the dialect goes to SqlStatement, and where
 * stays null until setWhere.
 */
package ZenlaRo;

/** DELETE FROM table WHERE condition. */
public class DeleteStatement extends SqlStatement {
    private Condition where;

    public DeleteStatement(SqlDialect dialect) {
        super(dialect);
    }

    public Condition getWhere() {
        return where;
    }

    public void setWhere(Condition where) {
        this.where = where;
    }
}
