package ZenlaRo;

/**
 * Supplies what checking a signature needs from its surroundings.
 */
public interface Resolver {

    /** The XML text of the SignedInfo bytes. */
    String bytesToXml(byte[] bytes);

    /** The data a reference URI points to, as the bytes its digest is computed over. */
    byte[] resolveReference(String uri);
}
