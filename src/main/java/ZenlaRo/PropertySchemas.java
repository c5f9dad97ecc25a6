package ZenlaRo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The connection property schemas, read from plain resources: schema "name" is the resource
 * ZenlaRo/name-properties.tsv, one row per property, 18 tab-separated columns (described at the
 * top of the resource). Lines starting with # are comments.
 */
public final class PropertySchemas {
    public static final int NAME = 0;
    public static final int VISIBLE = 7;
    public static final int SECRET = 8;

    /**
     * Index 0 is the driver's own schema. Further entries would be aliases, each usable as a URL
     * prefix "alias:jdbc:snowflake:"; there are none.
     */
    public static final String[] aliases = { "snowflake" };

    private PropertySchemas() {
    }

    /** A fresh reader over the rows of the named schema; no rows for an unknown name. */
    public static PropertyReader get(String name) {
        return new PropertyReader(load(name));
    }

    private static List<String[]> load(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]+")) {
            return Collections.emptyList();
        }
        InputStream in = PropertySchemas.class.getResourceAsStream(name.toLowerCase() + "-properties.tsv");
        if (in == null) {
            return Collections.emptyList();
        }
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                rows.add(line.split("\t", -1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }
}
