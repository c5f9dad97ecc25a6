package ZenlaRo;

/** The outcome of running a statement: its rows, if it returns any, and its update count. */
public class ExecutionResult {
    private QueryResult result;
    private int updateCount;

    public ExecutionResult(QueryResult result, int updateCount) {
        this.result = result;
        this.updateCount = updateCount;
    }
}
