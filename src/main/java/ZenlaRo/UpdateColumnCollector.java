package ZenlaRo;

import java.util.Hashtable;

/**
 * Gathers, for a merge of an UPDATE or DELETE, the temp table's column definitions by column name
 * and the temp table column assigned from each parameter name.
 */
public class UpdateColumnCollector {
    public Hashtable<String, ColumnDefinition> definitions = new Hashtable<String, ColumnDefinition>();
    /** Parameter name -> the temp table column (ColumnExpression) its value goes to. */
    public Hashtable<String, ColumnExpression> assignments = new Hashtable<String, ColumnExpression>();
    private SqlDialect dialect;

    public UpdateColumnCollector(SqlDialect dialect) {
        this.dialect = dialect;
    }
}
