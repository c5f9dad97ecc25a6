package ZenlaRo;

/**
 * An error the service reported for a query, with its numeric code (-1 when it has none).
 */
public class QueryException extends Exception
{
    private final int errorCode;

    public QueryException(String message)
    {
        this(-1, message);
    }

    public QueryException(int code, String message)
    {
        super(message);
        this.errorCode = code;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
