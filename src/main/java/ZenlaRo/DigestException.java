package ZenlaRo;

/**
 * A digest algorithm that is unknown or not available.
 */
public class DigestException extends Exception {

    public DigestException(String message) {
        super(message);
    }
}
