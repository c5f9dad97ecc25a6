package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * RSA PKCS#1 v1.5 signatures of the content added, with the hash chosen by setHashAlgorithm
 * (0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512, 7 MD5).
 */
public class RsaSigner {

    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    private final Object lock;
    private Certificate signingCertificate;
    private Certificate verifyingCertificate;
    private int hashAlgorithm;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private byte[] signature;
    private boolean keyInfoEnabled;
    private byte[] keyInfo;
    private String keyId;
    private byte[] output;

    /**
     * @param certificate the certificate to sign and verify with, or null to set it later.
     * @param lock the object signing and verifying synchronise on.
     */
    public RsaSigner(Certificate certificate, Object lock) {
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

    /**
     * With key info enabled, the next content added is the KeyInfo XML: it is signed with the rest
     * and signMessage writes it out.
     */
    public void setKeyInfoEnabled(boolean enabled) {
        this.keyInfoEnabled = enabled;
        this.keyInfo = null;
    }

    /** The Id attribute of the KeyInfo element signMessage writes. */
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void addContent(byte[] data) {
        if (keyInfoEnabled && keyInfo == null) {
            keyInfo = data.clone();
        }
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

    /**
     * Signs the content and makes the output: a SignatureValue element with the base64 signature,
     * then, with key info enabled, a KeyInfo element around the key info XML.
     */
    public void signMessage() {
        sign();
        StringBuilder s = new StringBuilder();
        s.append("<SignatureValue xmlns=\"").append(DSIG_NS).append("\">")
                .append(CodecUtil.bytesToString(CodecUtil.encodeBytes(signature, false)))
                .append("</SignatureValue>");
        if (keyInfoEnabled && keyInfo != null) {
            s.append("<KeyInfo xmlns=\"").append(DSIG_NS).append('"');
            if (!CodecUtil.isNullOrEmpty(keyId)) {
                s.append(" Id=\"").append(keyId.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
            }
            s.append('>').append(new String(keyInfo, StandardCharsets.UTF_8)).append("</KeyInfo>");
        }
        output = s.toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getOutput() {
        return output;
    }

    private String algorithm() {
        return hashName(hashAlgorithm) + "withRSA";
    }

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
