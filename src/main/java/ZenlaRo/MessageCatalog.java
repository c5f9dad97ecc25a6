package ZenlaRo;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the message keys the code logs under to their log category. It holds no message text:
 * the callers write their own.
 */
public class MessageCatalog
{
    public static final MessageCatalog instance = new MessageCatalog();

    private final Map<String, LogCategory> modules = new HashMap<String, LogCategory>();

    private MessageCatalog()
    {
        modules.put("bulkinsert", LogCategory.PROVIDER);
    }

    /**
     * The category of the key: the module registered for the key's prefix (the key without its
     * trailing digits), PROVIDER otherwise, tagged with the key.
     */
    public LogCategory getMessage(String key)
    {
        String prefix = key == null ? "" : key.replaceAll("\\d+$", "").toLowerCase();
        LogCategory module = modules.get(prefix);
        return (module == null ? LogCategory.PROVIDER : module).forName(key);
    }
}
