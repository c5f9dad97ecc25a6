package ZenlaRo;

/**
 * Receives the SignedInfo whose references were resolved and checked.
 */
public interface SignatureTarget {

    void apply(SignedInfo signedInfo);
}
