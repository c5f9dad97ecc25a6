package ZenlaRo;

import java.io.ByteArrayOutputStream;

/**
 * ECDSA signatures of the content added, in the XML signature form (r and s concatenated), with the
 * hash chosen by setHashAlgorithm (codes as in RsaSigner).
 */
public class EcdsaSigner {

    private final Object lock;
    private Certificate signingCertificate;
    private Certificate verifyingCertificate;
    private int hashAlgorithm;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private byte[] signature;

    /**
     * @param certificate the certificate to sign and verify with, or null to set it later.
     * @param lock the object signing and verifying synchronise on.
     */
    public EcdsaSigner(Certificate certificate, Object lock) {
        this.signingCertificate = certificate;
        this.verifyingCertificate = certificate;
        this.lock = lock == null ? this : lock;
    }

    public void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setSigningCertificate(Certificate certificate) {
        this.signingCertificate = certificate;
    }

    public void setVerifyingCertificate(Certificate certificate) {
        this.verifyingCertificate = certificate;
    }

    public void addContent(byte[] data) {
        content.write(data, 0, data.length);
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void sign() {
        if (signingCertificate == null) {
            throw new XmlSecException("No signing certificate is set.");
        }
        synchronized (lock) {
            signature = signingCertificate.sign(algorithm(), content.toByteArray());
        }
    }

    public boolean verify() {
        if (verifyingCertificate == null) {
            throw new XmlSecException("No verifying certificate is set.");
        }
        if (signature == null) {
            throw new XmlSecException("No signature is set.");
        }
        synchronized (lock) {
            return verifyingCertificate.verify(algorithm(), content.toByteArray(), signature);
        }
    }

    private String algorithm() {
        return RsaSigner.hashName(hashAlgorithm) + "withECDSAinP1363Format";
    }
}
