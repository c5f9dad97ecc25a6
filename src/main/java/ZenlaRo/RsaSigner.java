package ZenlaRo;

import java.nio.charset.StandardCharsets;

/**
 * RSA PKCS#1 v1.5 signatures of the content added, with an XML output that can carry the signed
 * key info.
 */
public class RsaSigner extends ContentSigner {

    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    private boolean keyInfoEnabled;
    private byte[] keyInfo;
    private String keyId;
    private byte[] output;

    public RsaSigner(Certificate certificate, Object lock) {
        super(certificate, lock);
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

    @Override
    public void addContent(byte[] data) {
        if (keyInfoEnabled && keyInfo == null) {
            keyInfo = data.clone();
        }
        super.addContent(data);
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

    @Override
    protected String algorithm() {
        return hashName(hashAlgorithm) + "withRSA";
    }
}
