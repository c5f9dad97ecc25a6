package ZenlaRo;

/**
 * A failure of the parser engine.
 */
public class ParserException extends Exception {

    public ParserException(String message) {
        super(message);
    }
}
