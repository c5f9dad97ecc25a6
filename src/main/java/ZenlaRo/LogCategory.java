package ZenlaRo;

/**
 * The module a log line belongs to (CONNECTION, PROVIDER, SESSION, ...), optionally with a
 * detail such as a connection id or a name. LogModules selects lines by module name.
 */
public class LogCategory
{
    public static final LogCategory CONNECTION = new LogCategory("CONNECTION", null);
    public static final LogCategory PROVIDER = new LogCategory("PROVIDER", null);
    public static final LogCategory SESSION = new LogCategory("SESSION", null);

    private final String module;
    private final String detail;

    public LogCategory(String module, String detail)
    {
        this.module = module;
        this.detail = detail;
    }

    /** This module, tagged with a connection id. */
    public LogCategory forConnection(String connectionId)
    {
        return new LogCategory(module, StringHelper.isNullOrEmpty(connectionId) ? null : "#" + connectionId);
    }

    /** This module, tagged with a name. */
    public LogCategory forName(String name)
    {
        return new LogCategory(module, name);
    }

    public String getModule()
    {
        return module;
    }

    @Override
    public String toString()
    {
        return detail == null ? module : module + " " + detail;
    }
}
