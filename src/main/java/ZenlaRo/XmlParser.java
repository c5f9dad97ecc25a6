/*
 * Turns XML text into a namespace-aware DOM and then into XmlElement trees. parseDocument builds
 * the DOM, and parse converts its root element with toXmlElement. That conversion keeps elements,
 * attributes other than namespace declarations, and text and CDATA, and drops every other node
 * type. parseReferences walks the converted tree to pull the URI, digest algorithm and digest
 * value out of each signature Reference.
 */
package ZenlaRo;

import java.io.StringReader;
import java.util.Vector;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses XML text (namespace aware, no DOCTYPE) into DOM documents, XmlElement trees and signature
 * references.
 */
final class XmlParser {

    /**
     * This is the XML signature namespace, used here for Reference lookups and by XmlProcessor for
     * its CanonicalizationMethod element.
     */
    static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Only static methods exist, so no instance is made.
     */
    private XmlParser() {
    }

    static Document parseDocument(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // Any document that contains a DOCTYPE declaration fails to parse, so no entity
            // definitions are ever read.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            // Every parser failure, including a syntax error, surfaces as an XmlSecException
            // carrying the parser's message.
            return b.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new XmlSecException("The XML can't be parsed: " + e.getMessage(), e);
        }
    }

    /** The document element of the text as an XmlElement tree. */
    static XmlElement parse(String xml) {
        // Only the root element is converted; comments and processing instructions outside it are
        // dropped.
        return toXmlElement(parseDocument(xml).getDocumentElement());
    }

    /**
     * The method recurses once per nested element, so the stack depth follows the document's
     * nesting depth.
     */
    static XmlElement toXmlElement(Element e) {
        XmlElement x = new XmlElement(e.getNamespaceURI(), localName(e));
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // Namespace declarations are not attributes of XmlElement; their namespaces stay
            // available through each element's namespace URI.
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
                continue;
            }
            // An unprefixed attribute has no namespace, which is stored as "" to match XmlElement.
            String ns = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
            x.attributes.add(new HeaderEntry(ns, localName(a), a.getName(), a.getValue()));
        }
        // Child order is kept, and all direct text pieces are joined, so <a>x<b/>y</a> gives text
        // "xy" and one child b.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                x.addChild(toXmlElement((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                x.appendText(n.getNodeValue());
            }
        }
        return x;
    }

    /**
     * When DOM gives no local name, the full node name is used instead.
     */
    private static String localName(Node n) {
        return n.getLocalName() == null ? n.getNodeName() : n.getLocalName();
    }

    /** Adds a Reference to refs for each ds:Reference of the SignedInfo text. */
    static void parseReferences(Vector refs, String signedInfoXml) {
        XmlElement root = parse(signedInfoXml);
        for (Object o : XmlSecUtil.findMatchingNodes(root, DSIG_NS, "Reference")) {
            XmlElement ref = (XmlElement) o;
            // Whitespace is trimmed from DigestValue, since the value is often indented or wrapped
            // inside the element.
            refs.add(new Reference(XmlSecUtil.getHeaderValue(ref, "URI"),
                    XmlSecUtil.findNodeHeaderValue(ref, DSIG_NS, "DigestMethod", "Algorithm"),
                    XmlSecUtil.findNodeText(ref, DSIG_NS, "DigestValue").trim()));
        }
    }
}
