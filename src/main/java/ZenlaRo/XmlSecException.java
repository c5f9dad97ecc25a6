package ZenlaRo;

import java.io.IOException;

/**
 * A failure of XML signing, verifying, canonicalisation or encryption.
 */
public class XmlSecException extends RuntimeException {

    private final int code;

    public XmlSecException(String message) {
        this(0, message);
    }

    public XmlSecException(int code, String message) {
        super(message);
        this.code = code;
    }

    public XmlSecException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    /** The message of an I/O failure, or its class name when it has none. */
    public static String describe(IOException e) {
        String message = e.getMessage();
        return message == null || message.isEmpty() ? e.getClass().getName() : message;
    }
}
