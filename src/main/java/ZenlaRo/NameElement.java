package ZenlaRo;

import javax.security.auth.x500.X500Principal;

/**
 * An X.501 Name (SEQUENCE of relative distinguished names), kept as its DER content.
 */
public class NameElement extends EncodedElement {

    public NameElement() {
        this.tag = 48;
    }

    /** The name in RFC 2253 form, such as CN=Test,O=Example. */
    public String getName() {
        return content == null ? null : new X500Principal(encodeTlv(tag, content)).getName();
    }

    public void setName(String name) {
        content = contentOf(new X500Principal(name).getEncoded());
    }
}
