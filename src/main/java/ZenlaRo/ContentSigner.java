package ZenlaRo;

import java.io.ByteArrayOutputStream;

/**
 * Signs and verifies the content added with a certificate, with the hash chosen by
 * setHashAlgorithm (0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512, 7 MD5); RsaSigner and
 * EcdsaSigner choose the signature algorithm.
 */
abstract class ContentSigner {

    private final Object lock;
    private Certificate signingCertificate;
    private Certificate verifyingCertificate;
    protected int hashAlgorithm;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    protected byte[] signature;

    /**
     * @param certificate the certificate to sign and verify with, or null to set it later.
     * @param lock the object signing and verifying synchronise on.
     */
    protected ContentSigner(Certificate certificate, Object lock) {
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

    /** The JDK signature algorithm name. */
    protected abstract String algorithm();

    /** The JDK name of a hash code of setHashAlgorithm. */
    static String hashName(int code) {
        switch (code) {
            case 0:
                return "SHA1";
            case 1:
                return "SHA224";
            case 2:
                return "SHA256";
            case 3:
                return "SHA384";
            case 4:
                return "SHA512";
            case 7:
                return "MD5";
            default:
                throw new XmlSecException("Unsupported hash algorithm code: " + code);
        }
    }
}
