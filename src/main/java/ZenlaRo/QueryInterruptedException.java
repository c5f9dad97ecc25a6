package ZenlaRo;

/**
 * A query that was cancelled or interrupted before its result arrived.
 */
public class QueryInterruptedException extends SnowflakeException
{
    public QueryInterruptedException(String code, String message)
    {
        super(code, message);
    }

    public QueryInterruptedException(String code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
