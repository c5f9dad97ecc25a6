package ZenlaRo;

import java.util.ArrayList;
import java.util.List;

/**
 * A Reference of an XML signature's SignedInfo: URI, transforms, digest method and value, and the
 * content the URI resolved to.
 */
public class Reference {

    private final String uri;
    private final String digestMethod;
    private final String digestValue;
    private final List<String> transforms;
    private byte[] content;

    public Reference(String uri, String digestMethod, String digestValue, List<String> transforms) {
        this.uri = uri;
        this.digestMethod = digestMethod;
        this.digestValue = digestValue;
        this.transforms = transforms == null ? new ArrayList<String>() : transforms;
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
