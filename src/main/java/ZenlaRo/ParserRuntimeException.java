package ZenlaRo;

/**
 * A ParserException carried where no checked exception may pass.
 */
public class ParserRuntimeException extends RuntimeException {

    public ParserRuntimeException(ParserException cause) {
        super(cause.getMessage(), cause);
    }
}
