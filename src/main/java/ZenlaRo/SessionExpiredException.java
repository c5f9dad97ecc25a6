package ZenlaRo;

/**
 * The session token has expired (code 390104).
 */
public class SessionExpiredException extends SnowflakeException
{
    public SessionExpiredException(String code, String message)
    {
        super(code, message);
    }
}
