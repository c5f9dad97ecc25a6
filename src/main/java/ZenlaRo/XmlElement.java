package ZenlaRo;

import java.util.Vector;

/**
 * An element of a parsed XML document: namespace, local name, attributes (HeaderEntry), child
 * elements and the text directly inside it.
 */
public class XmlElement {

    /** The attributes, as HeaderEntry; namespace declarations are not among them. */
    public Vector attributes = new Vector();

    private final String namespace;
    private final String localName;
    private final Vector<XmlElement> children = new Vector<XmlElement>();
    private final StringBuilder text = new StringBuilder();

    /**
     * @param namespace the namespace URI, "" for none.
     * @param localName the name without prefix.
     */
    public XmlElement(String namespace, String localName) {
        this.namespace = namespace == null ? "" : namespace;
        this.localName = localName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }

    public int getChildCount() {
        return children.size();
    }

    public XmlElement getChild(int index) {
        return children.get(index);
    }

    public void addChild(XmlElement child) {
        children.add(child);
    }

    /** The text and CDATA directly inside this element, joined. */
    public String getText() {
        return text.toString();
    }

    public void appendText(String s) {
        text.append(s);
    }
}
