package ZenlaRo;

/**
 * The driver's checked error: a code (a service error number, an HTTP status, or a category
 * such as "CoreException") and a message.
 */
public class SnowflakeException extends Exception
{
    private final String errorCode;

    public SnowflakeException(String code, String message)
    {
        super(message);
        this.errorCode = code;
    }

    public SnowflakeException(String code, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = code;
    }

    public String getErrorCode()
    {
        return errorCode;
    }
}
