package ZenlaRo;

/**
 * An element that can't be DER encoded.
 */
public class EncodingException extends Exception {

   public EncodingException(String message) {
      super(message);
   }
}
