package ZenlaRo;

/**
 * A SubjectPublicKeyInfo, kept as its DER content.
 */
public class PublicKeyInfoElement extends EncodedElement {

   public PublicKeyInfoElement() {
      this.tag = 48;
   }
}
