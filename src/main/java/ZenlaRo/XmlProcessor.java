package ZenlaRo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Canonicalises the XML of one element of a document, as signing a reference to it needs:
 * exclusive canonicalisation (optionally with an inclusive prefix list) or, when disabled,
 * inclusive canonicalisation; with or without comments; optionally without xmlns="" declarations.
 */
public class XmlProcessor {

    private String target = "";
    private String namespace = "";
    private boolean removeComments = true;
    private boolean removeEmptyNs;
    private String inclusivePrefixes;
    private boolean inclusive;
    private String output;

    /** Writes the local name of the element to process into the sink, for configure. */
    public void readInto(String localName, XmlSink sink) {
        sink.writeText(localName == null ? "" : localName);
    }

    /**
     * @param target the UTF-8 local name of the element to process.
     * @param ns its namespace URI ("" or null for none).
     * @param removeComments whether comments are left out.
     * @param removeEmptyNs whether xmlns="" declarations are left out.
     * @param inclusivePrefixes the prefixes (space separated, #default for the default namespace)
     *        exclusive canonicalisation treats inclusively; null or "" for none.
     * @param disableExclusiveCanonicalization whether inclusive canonicalisation is used instead.
     */
    public void configure(byte[] target, String ns, boolean removeComments, boolean removeEmptyNs,
            String inclusivePrefixes, boolean disableExclusiveCanonicalization) {
        this.target = new String(target, StandardCharsets.UTF_8);
        this.namespace = ns == null ? "" : ns;
        this.removeComments = removeComments;
        this.removeEmptyNs = removeEmptyNs;
        this.inclusivePrefixes = inclusivePrefixes;
        this.inclusive = disableExclusiveCanonicalization;
    }

    /**
     * Canonicalises the first element (in document order) of the configured name; getOutput gives
     * the result. Without such an element the output is "", or, when required, it fails.
     */
    public void process(String xml, boolean required) {
        Document doc = XmlParser.parseDocument(xml);
        Element found = find(doc.getDocumentElement());
        if (found == null) {
            if (required) {
                throw new XmlSecException("No element " + target + " in namespace '" + namespace + "' was found.");
            }
            output = "";
            return;
        }
        output = new String(canonicalize(found), StandardCharsets.UTF_8);
    }

    public String getOutput() {
        return output;
    }

    /** Writes the canonical form of the whole XML text into the sink. */
    public void parseInto(String xml, XmlSink sink) {
        sink.writeBytes(canonicalize(XmlParser.parseDocument(xml).getDocumentElement()));
    }

    private Element find(Element e) {
        String ns = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
        String local = e.getLocalName() == null ? e.getNodeName() : e.getLocalName();
        if (ns.equals(namespace) && local.equals(target)) {
            return e;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element f = find((Element) n);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Canonicalises the subtree of the element (the element, its attributes and namespace
     * declarations, and all its descendants) as a node set, so namespaces declared on ancestors
     * count as canonicalisation says.
     */
    private byte[] canonicalize(Element element) {
        final List<Node> nodes = new ArrayList<Node>();
        collect(element, nodes);
        NodeSetData subtree = new NodeSetData() {
            @Override
            public Iterator iterator() {
                return nodes.iterator();
            }
        };
        try {
            XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
            CanonicalizationMethod method;
            if (inclusive) {
                method = f.newCanonicalizationMethod(removeComments ? CanonicalizationMethod.INCLUSIVE
                        : CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null);
            } else {
                // Built from its XML form: the JDK applies an InclusiveNamespaces prefix list only
                // when it reads it from there.
                String algorithm = removeComments ? CanonicalizationMethod.EXCLUSIVE
                        : CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS;
                Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element cm = d.createElementNS(XmlParser.DSIG_NS, "ds:CanonicalizationMethod");
                cm.setAttributeNS(null, "Algorithm", algorithm);
                d.appendChild(cm);
                if (inclusivePrefixes != null && !inclusivePrefixes.trim().isEmpty()) {
                    Element inc = d.createElementNS(CanonicalizationMethod.EXCLUSIVE, "ec:InclusiveNamespaces");
                    inc.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ec", CanonicalizationMethod.EXCLUSIVE);
                    inc.setAttributeNS(null, "PrefixList", inclusivePrefixes.trim());
                    cm.appendChild(inc);
                }
                method = f.newCanonicalizationMethod(algorithm, new DOMStructure(cm));
            }
            Data result = method.transform(subtree, null);
            byte[] canonical = ((OctetStreamData) result).getOctetStream().readAllBytes();
            if (removeEmptyNs) {
                // Canonical attributes are written as name="value" after one space, so the text
                // form is exact.
                canonical = new String(canonical, StandardCharsets.UTF_8).replace(" xmlns=\"\"", "")
                        .getBytes(StandardCharsets.UTF_8);
            }
            return canonical;
        } catch (IOException e) {
            throw new XmlSecException(1224, "An I/O exception has occurred: " + XmlSecException.describe(e));
        } catch (Exception e) {
            throw new XmlSecException("Canonicalisation failed: " + e.getMessage(), e);
        }
    }

    private static void collect(Node n, List<Node> out) {
        out.add(n);
        NamedNodeMap attrs = n.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                out.add(attrs.item(i));
            }
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            collect(c, out);
        }
    }
}
