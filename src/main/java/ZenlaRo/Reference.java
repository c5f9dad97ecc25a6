package ZenlaRo;

/**
 * A Reference of an XML signature's SignedInfo: URI, digest method and value, and the
 * content the URI resolved to.
 */
public class Reference {

    private final String uri;
    private final String digestMethod;
    private final String digestValue;
    private byte[] content;

    public Reference(String uri, String digestMethod, String digestValue) {
        this.uri = uri;
        this.digestMethod = digestMethod;
        this.digestValue = digestValue;
    }

    public String getUri() {
        return uri;
    }

    public String getDigestMethod() {
        return digestMethod;
    }

    /** The base64 digest value written in the SignedInfo. */
    public String getDigestValue() {
        return digestValue;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
