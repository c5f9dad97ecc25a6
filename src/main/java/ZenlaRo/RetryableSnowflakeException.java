package ZenlaRo;

/**
 * A failure worth another attempt: a connect failure, a time-out, HTTP 429 or a 5xx answer.
 * The retry delay (milliseconds, 0 = use the configured one) comes from Retry-After.
 */
public class RetryableSnowflakeException extends SnowflakeException
{
    private final int retryDelay;

    public RetryableSnowflakeException(String code, String message, int retryDelay)
    {
        super(code, message);
        this.retryDelay = retryDelay;
    }

    public RetryableSnowflakeException(String code, String message, int retryDelay, Throwable cause)
    {
        super(code, message, cause);
        this.retryDelay = retryDelay;
    }

    public int getRetryDelay()
    {
        return retryDelay;
    }
}
