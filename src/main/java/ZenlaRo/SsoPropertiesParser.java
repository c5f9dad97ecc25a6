package ZenlaRo;

import java.util.Iterator;
import java.util.Map;

/**
 * Reads the SSOProperties setting, "name=value;name=value;..." (read as a connection string by
 * ClientInfoPopulator.parse: names in lower case, quoted values may hold ';'), one pair per next().
 */
public class SsoPropertiesParser {
    private final Iterator<Map.Entry<String, String>> pairs;

    public SsoPropertiesParser(String text) throws SnowflakeException {
        pairs = ClientInfoPopulator.parse(text).entrySet().iterator();
    }

    /** The next pair, or null at the end. */
    public SsoProperty next() {
        if (!pairs.hasNext()) {
            return null;
        }
        Map.Entry<String, String> e = pairs.next();
        return new SsoProperty(e.getKey(), e.getValue());
    }
}
