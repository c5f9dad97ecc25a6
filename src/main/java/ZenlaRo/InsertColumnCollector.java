package ZenlaRo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Gathers, for a merge of an INSERT, the temp table's column definitions, the temp table column
 * assigned from each parameter name, and the merge key columns.
 */
public class InsertColumnCollector {
    public List<ColumnDefinition> definitions = new ArrayList<ColumnDefinition>();
    /** Parameter name -> the temp table column (ColumnExpression) its value goes to. */
    public Hashtable<String, ColumnExpression> assignments = new Hashtable<String, ColumnExpression>();
    public List keyColumns = new ArrayList();
    private SqlDialect dialect;

    public InsertColumnCollector(SqlDialect dialect) {
        this.dialect = dialect;
    }
}
