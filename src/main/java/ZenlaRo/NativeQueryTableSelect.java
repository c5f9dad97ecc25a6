package ZenlaRo;

import java.util.List;

/**
 * A SELECT whose FROM is a NativeQuery('...') table source, with the clauses that may not go with
 * SELECT * FROM NativeQuery(...). The items are kept as their SQL text.
 */
public class NativeQueryTableSelect extends NativeQueryTableSource {
    private String limitClause;
    private List<String> orderByItems;
    private List<String> groupByItems;
    private List<String> havingItems;

    public NativeQueryTableSelect(ColumnList columns, InformationSchemaParams params, String limitClause,
                                  List<String> orderByItems, List<String> groupByItems, List<String> havingItems) {
        super(columns, params);
        this.limitClause = limitClause;
        this.orderByItems = orderByItems;
        this.groupByItems = groupByItems;
        this.havingItems = havingItems;
    }

    /** The LIMIT (or FETCH/TOP) clause, null for none. */
    public String getLimitClause() {
        return limitClause;
    }

    public List<String> getOrderByItems() {
        return orderByItems;
    }

    public List<String> getGroupByItems() {
        return groupByItems;
    }

    public List<String> getHavingItems() {
        return havingItems;
    }
}
