package ZenlaRo;

/**
 * The session token is invalid or was removed (code 390104): the query is interrupted and the
 * connection may log in again.
 */
public class SessionExpiredException extends QueryInterruptedException
{
    public SessionExpiredException(String code, String message)
    {
        super(code, message);
    }
}
