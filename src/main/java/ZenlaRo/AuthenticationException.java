package ZenlaRo;

/**
 * The service refused the session's tokens (codes 390110 to 390115): the query is interrupted and
 * the connection may log in again.
 */
public class AuthenticationException extends QueryInterruptedException
{
    public AuthenticationException(String code, String message)
    {
        super(code, message);
    }
}
