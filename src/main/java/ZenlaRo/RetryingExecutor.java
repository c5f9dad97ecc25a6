package ZenlaRo;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the DML of a connection and keeps the outcome: one update count and one error (null when
 * none) per statement run, read by getSize, getUpdateCount and getError.
 *
 * execute(statement, session) runs the statement at once; its count is then index 0.
 * execute(statement, session, state) adds a row of bound values to the batch (state may be reused
 * by the caller); executeBatch runs the batch in order and returns a count per row. Consecutive
 * rows of the same INSERT, UPDATE or DELETE run together through a BulkLoader (array binds, merge
 * or stage upload, as BatchMode and the Merge properties say); any other row runs alone through
 * an ArrowStatement. So a single execution with bound values is execute(statement, session,
 * state) followed by executeBatch. When a run is interrupted (the session expired), the rows not
 * yet run stay queued, so executeBatch, called again after the session was renewed, goes on where
 * it stopped; any other failure ends the batch and is thrown.
 */
class RetryingExecutor
{
    private final ConnectionProperties properties;
    private final StageInfoCache stageCache = new StageInfoCache();
    private final List<Entry> pending = new ArrayList<Entry>();
    private final List<Integer> updateCounts = new ArrayList<Integer>();
    private final List<Exception> errors = new ArrayList<Exception>();
    /** True once a batch has run to its end: the next execute starts a new batch. */
    private boolean finished;

    private static class Entry
    {
        final SqlStatement statement;
        final SessionContext session;
        final BindValueList parameters;

        Entry(SqlStatement statement, SessionContext session, BindValueList parameters)
        {
            this.statement = statement;
            this.session = session;
            this.parameters = parameters;
        }
    }

    public RetryingExecutor(ConnectionProperties properties)
    {
        this.properties = properties;
    }

    /** Runs a statement without bound values now; its count becomes the only result. */
    public synchronized void execute(SqlStatement statement, SessionContext session) throws Exception
    {
        updateCounts.clear();
        errors.clear();
        finished = true;
        runAlone(statement, null);
    }

    /** Adds the statement with the values bound in state to the batch. */
    public synchronized void execute(SqlStatement statement, SessionContext session, SessionStatement state) throws Exception
    {
        if (finished)
        {
            updateCounts.clear();
            errors.clear();
            finished = false;
        }
        BindValueList parameters = new BindValueList();
        if (state != null && state.getParameters() != null)
        {
            parameters.addAll(state.getParameters());
        }
        pending.add(new Entry(statement, session, parameters));
    }

    /** Runs the rows added since the last batch; returns the update counts of the batch in order. */
    public synchronized int[] executeBatch() throws Exception
    {
        try
        {
            while (!pending.isEmpty())
            {
                int size = groupSize();
                if (size > 1)
                {
                    runLoader(pending.subList(0, size));
                }
                else
                {
                    runAlone(pending.get(0).statement, pending.get(0).parameters);
                }
                pending.subList(0, size).clear();
            }
        }
        catch (Exception e)
        {
            if (!StringHelper.isInstance(e, QueryInterruptedException.class))
            {
                pending.clear();
                finished = true;
            }
            throw e;
        }
        finished = true;
        int[] counts = new int[updateCounts.size()];
        for (int i = 0; i < counts.length; i++)
        {
            counts[i] = updateCounts.get(i);
        }
        return counts;
    }

    public synchronized int getUpdateCount(int index)
    {
        return index >= 0 && index < updateCounts.size() ? updateCounts.get(index) : 0;
    }

    public synchronized Exception getError(int index)
    {
        return index >= 0 && index < errors.size() ? errors.get(index) : null;
    }

    /** Number of results kept (of the last executeBatch or plain execute). */
    public synchronized int getSize()
    {
        return updateCounts.size();
    }

    /** Drops the batch and its results. */
    public synchronized void close()
    {
        pending.clear();
        updateCounts.clear();
        errors.clear();
        finished = false;
    }

    /** The number of leading rows that run together: non-empty bound rows of one INSERT, UPDATE or DELETE. */
    private int groupSize()
    {
        Entry first = pending.get(0);
        if (first.parameters.isEmpty() || !isLoadable(first.session.getStatementType()))
        {
            return 1;
        }
        int size = 1;
        while (size < pending.size() && sameStatement(pending.get(size).session, first.session) && !pending.get(size).parameters.isEmpty())
        {
            size++;
        }
        return size;
    }

    private static boolean sameStatement(SessionContext a, SessionContext b)
    {
        return a == b || (a.getSql() != null && a.getSql().equals(b.getSql()));
    }

    private static boolean isLoadable(StatementType type)
    {
        return type == StatementType.INSERT || type == StatementType.UPDATE || type == StatementType.DELETE;
    }

    /** Runs one statement with its bound values (null: none); statements without a count give 0. */
    private void runAlone(SqlStatement statement, BindValueList parameters) throws Exception
    {
        ArrowStatement arrow = statement instanceof ArrowStatement
                ? (ArrowStatement)statement
                : new ArrowStatement(properties, statement.getRequest());
        QueryResult result = arrow.executeQuery(parameters == null ? null : new SessionStatement(parameters), 0);
        try
        {
            updateCounts.add(Math.max(result.getUpdateCount(), 0));
            errors.add(null);
        }
        finally
        {
            result.close();
        }
    }

    /**
     * Runs bound rows of one statement through a BulkLoader. The loader reports one count for all
     * rows: an INSERT whose count equals the rows gives 1 per row, otherwise each row gets
     * SUCCESS_NO_INFO; a failure the loader kept gives EXECUTE_FAILED and that error to each row.
     */
    private void runLoader(List<Entry> rows) throws Exception
    {
        Entry first = rows.get(0);
        BulkLoader loader = new BulkLoader(0, first.session, stageCache, properties);
        int count;
        Exception error;
        try
        {
            for (Entry row : rows)
            {
                loader.addBatch(row.parameters);
            }
            count = loader.execute();
            error = loader.getError();
        }
        finally
        {
            loader.close();
        }

        int each;
        if (error != null)
            each = Statement.EXECUTE_FAILED;
        else if (first.session.getStatementType() == StatementType.INSERT && count == rows.size())
            each = 1;
        else
            each = Statement.SUCCESS_NO_INFO;

        for (int i = 0; i < rows.size(); i++)
        {
            updateCounts.add(each);
            errors.add(error);
        }
    }
}
