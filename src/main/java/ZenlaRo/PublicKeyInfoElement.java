package ZenlaRo;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * A SubjectPublicKeyInfo, kept as its DER content.
 */
public class PublicKeyInfoElement extends EncodedElement {

    public PublicKeyInfoElement() {
        this.tag = 48;
    }

    /** The key, read with the key factory of the given algorithm (RSA, EC, ...). */
    public PublicKey getPublicKey(String keyAlgorithm) throws GeneralSecurityException {
        return KeyFactory.getInstance(keyAlgorithm).generatePublic(new X509EncodedKeySpec(encodeTlv(tag, content)));
    }

    public void setPublicKey(PublicKey key) {
        content = contentOf(key.getEncoded());
    }
}
