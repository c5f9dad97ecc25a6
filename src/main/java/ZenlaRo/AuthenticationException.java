package ZenlaRo;

/**
 * The service refused the credentials (codes 390110 to 390115).
 */
public class AuthenticationException extends SnowflakeException
{
    public AuthenticationException(String code, String message)
    {
        super(code, message);
    }
}
