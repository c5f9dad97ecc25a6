package ZenlaRo;

/**
 * Creates the parameter bags the HTTP and query code fill.
 */
public final class ConfigFactory
{
    private ConfigFactory()
    {
    }

    public static LoginParameters createParameters()
    {
        return new LoginParameters();
    }
}
