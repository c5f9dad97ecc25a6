package ZenlaRo;

/**
 * Builds the driver's exceptions from a category and a message pattern.
 */
public final class ErrorFactory
{
    private ErrorFactory()
    {
    }

    /** A SnowflakeException with the category as code and the pattern filled with the args. */
    public static SnowflakeException create(String category, String message, Object[] args)
    {
        return new SnowflakeException(category, StringHelper.format(message, args));
    }
}
