package ZenlaRo;

import java.util.Collections;
import java.util.List;

/** How a SQL dialect quotes identifiers and which rewriters it applies to parsed statements. */
public class SqlDialect {
    /** The identifier quoted with FormatSettings.DEFAULT's identifier format, inner quotes doubled. */
    public String quote(String identifier) {
        return QueryExecutor.escapeAndFormatString(identifier);
    }

    /** The rewriters applied to statements written in this dialect; none for plain SQL. */
    public List<Rewriter> getRewriters() {
        return Collections.emptyList();
    }
}
