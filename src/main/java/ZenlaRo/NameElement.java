package ZenlaRo;

/**
 * An X.501 Name (SEQUENCE of relative distinguished names), kept as its DER content.
 */
public class NameElement extends EncodedElement {

   public NameElement() {
      this.tag = 48;
   }
}
