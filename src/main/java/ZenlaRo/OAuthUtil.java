package ZenlaRo;

/**
 * Copies the OAuth settings of a connection into login parameters.
 */
public final class OAuthUtil {
    /** The mode of a connection that takes its OAuth settings from its own properties. */
    public static final int DEFAULT_MODE = 0;

    private OAuthUtil() {
    }

    public static void applySettings(ConnectionProperties props, LoginParameters params, String callbackUrl,
            String state, int mode) throws Exception {
        throw new UnsupportedOperationException("copy the OAuth settings (client id, secret, tokens, URLs) into the login parameters");
    }
}
