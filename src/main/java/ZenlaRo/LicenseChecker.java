package ZenlaRo;

/**
 * STAND-IN for a vendor's licence machinery, which this project does not have: checkKey refuses
 * every key and findRuntimeKey finds none.
 */
public final class LicenseChecker {
    /** The result of checkKey for a refused key; 0 would mean accepted. */
    public static final int REFUSED = 1;

    private LicenseChecker() {
    }

    /** Refuses every key: returns REFUSED whatever the arguments. */
    public static int checkKey(int product, Object owner, String key) {
        return REFUSED;
    }

    /** Finds no runtime key: returns null whatever the arguments. */
    public static String findRuntimeKey(int product, Class<?> owner, int[] status) {
        return null;
    }
}
