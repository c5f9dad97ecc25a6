package ZenlaRo;

/**
 * How often and after which delay a retryable request is sent again. Read from the connection
 * settings RetryDelay (milliseconds, default 1000) and MaxRetries (default 3), which may be given
 * inside Other.
 */
public final class RetryConfig
{
    public static final int DEFAULT_RETRY_DELAY = 1000;
    public static final int DEFAULT_MAX_RETRIES = 3;

    private RetryConfig()
    {
    }

    public static int getRetryDelay(ConnectionProperties props)
    {
        return Math.max(0, StringHelper.parseInt(props.getProperty("RetryDelay"), DEFAULT_RETRY_DELAY));
    }

    public static int getMaxRetries(ConnectionProperties props)
    {
        return Math.max(0, StringHelper.parseInt(props.getProperty("MaxRetries"), DEFAULT_MAX_RETRIES));
    }
}
