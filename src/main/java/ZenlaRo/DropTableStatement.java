/*
 * A DROP TABLE statement that holds nothing beyond the dialect it hands to SqlStatement.
 */
package ZenlaRo;

/** DROP TABLE table. */
public class DropTableStatement extends SqlStatement {
    public DropTableStatement(SqlDialect dialect) {
        super(dialect);
    }
}
