package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of statement parts: columns, column definitions, arguments or merge actions. */
public class ColumnList<T> extends ArrayList<T> {
    public List<T> getList() {
        return this;
    }
}
