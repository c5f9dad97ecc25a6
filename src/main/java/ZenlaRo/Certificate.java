package ZenlaRo;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A signer's or verifier's certificate: a public key and, for signing, the private key that goes
 * with it.
 */
public class Certificate {

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public Certificate(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** Signs data with the private key and a JDK signature algorithm such as SHA256withRSA. */
    byte[] sign(String algorithm, byte[] data) {
        if (privateKey == null) {
            throw new XmlSecException("The signing certificate has no private key.");
        }
        try {
            Signature s = Signature.getInstance(algorithm);
            s.initSign(privateKey);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new XmlSecException("Signing with " + algorithm + " failed: " + e.getMessage(), e);
        }
    }

    /** Checks a signature of data with the public key; a malformed signature does not verify. */
    boolean verify(String algorithm, byte[] data, byte[] signature) {
        if (publicKey == null) {
            throw new XmlSecException("The verifying certificate has no public key.");
        }
        Signature s;
        try {
            s = Signature.getInstance(algorithm);
            s.initVerify(publicKey);
            s.update(data);
        } catch (GeneralSecurityException e) {
            throw new XmlSecException("Verifying with " + algorithm + " failed: " + e.getMessage(), e);
        }
        try {
            return s.verify(signature);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }
}
