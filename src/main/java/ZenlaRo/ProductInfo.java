/*
 * Answers fact lookups by name: four names are computed on each call, and any other is read from
 * product.properties, which facts() loads once and caches. getMaskSettings joins the resource's
 * ExtraMaskedProperties with the names of the driver schema's rows marked secret. A missing or
 * unreadable resource throws unchecked on the first lookup that needs it and leaves the cache
 * empty, so later lookups retry.
 */
package ZenlaRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Properties;

/**
 * Facts about the product, from the plain resource ZenlaRo/product.properties plus values
 * computed here: Version (the driver's), Location (where its classes were loaded from), NodeId
 * (this host) and Environment (the Java runtime and system).
 */
public final class ProductInfo {
    private static Properties facts;

    private ProductInfo() {
    }

    /** The named fact; "" for a name that has none. */
    public static String get(String name) {
        // A switch on a String throws NullPointerException for a null name; the four computed
        // cases never touch the resource.
        switch (name) {
            case "Version":
                return getVersion();
            case "Location":
                return getLocation();
            case "NodeId":
                return getNodeId();
            case "Environment":
                return "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ") on "
                        + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                        + System.getProperty("os.arch");
            default:
                return facts().getProperty(name, "");
        }
    }

    /**
     * The comma-separated names of the properties whose values are masked in logs: the schema's
     * secret rows and the resource's ExtraMaskedProperties.
     */
    public static String getMaskSettings() {
        StringBuilder names = new StringBuilder(facts().getProperty("ExtraMaskedProperties", ""));
        // Only the driver's own schema is scanned, and PropertySchemas.get reads its resource
        // afresh on every call.
        PropertyReader reader = PropertySchemas.get(PropertySchemas.aliases[0]);
        while (reader.next()) {
            if ("true".equalsIgnoreCase(reader.get(PropertySchemas.SECRET))) {
                // The comma goes only between entries: ExtraMaskedProperties "A" plus secret rows
                // "Password" and "Key" give "A,Password,Key".
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(reader.get(PropertySchemas.NAME));
            }
        }
        return names.toString();
    }

    private static String getVersion() {
        // For example, major 23 and minor 1 give "23.1"; a SQLException from creating the driver
        // is rethrown unchecked.
        try {
            java.sql.Driver driver = new cdata.jdbc.snowflake.SnowflakeDriver();
            return driver.getMajorVersion() + "." + driver.getMinorVersion();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String getLocation() {
        CodeSource source = ProductInfo.class.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return "";
        }
        try {
            // Converting through a URI decodes escapes such as %20 into a file-system path; if
            // that throws URISyntaxException or IllegalArgumentException, the URL's own text is
            // returned.
            return Paths.get(source.getLocation().toURI()).toString();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return source.getLocation().toString();
        }
    }

    private static String getNodeId() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The lock makes concurrent first calls load the resource once, and the field is written only
     * after a complete, successful load.
     */
    private static synchronized Properties facts() {
        if (facts == null) {
            Properties p = new Properties();
            try (InputStream in = ProductInfo.class.getResourceAsStream("product.properties")) {
                if (in == null) {
                    throw new IllegalStateException("The resource ZenlaRo/product.properties is missing.");
                }
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            facts = p;
        }
        return facts;
    }
}
