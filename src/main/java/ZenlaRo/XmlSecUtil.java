/*
 * Gathers static XML-security helpers: hashing, canonicalizing a document, signing and verifying
 * with RSA or ECDSA, XML encryption, key sizes for encryption URIs, and element and attribute
 * lookup. A signature method is read as the text after '#' and split at the first '-' into a key
 * algorithm and a hash name. The hash name picks a hash code on a newly built signer. The element
 * lookups go through findMatchingNodes and return an empty string or null when nothing fits.
 */
package ZenlaRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class XmlSecUtil {

    /**
     * The digest is created anew on each call, fed the whole buffer once, and its result is
     * formatted as text by CodecUtil.
     */
    static public String hashBytesToString(byte[] buff, String digestMethod) throws DigestException {
        Digest digest = DigestFactory.createDigest(digestMethod);
        digest.update(buff);

        return CodecUtil.formatBytes(digest.finish());
    }

    /**
     * Keeps exclusive canonicalization on (disable flag false) and lets the caller choose comment
     * and empty-namespace removal.
     */
    static public String processXmlDocument(String xml, String ns, String localName, String inclusivePrefixes, boolean removeComments, boolean removeEmptyNs) {
        return processXmlDocumentOptions(xml, ns, localName, inclusivePrefixes, removeComments, removeEmptyNs, false);
    }

    /**
     * Order matters: the sink is filled from localName before configure receives its result,
     * configure must precede process, and getOutput is read last.
     */
    static public String processXmlDocumentOptions(String xml, String ns, String localName, String inclusivePrefixes, boolean removeComments, boolean removeEmptyNs, boolean disableExclusiveCanonicalization) {
        XmlProcessor p = new XmlProcessor();

        XmlSink sink = new XmlSink();
        p.readInto(localName, sink);

        p.configure(sink.getResult(), ns, removeComments, removeEmptyNs, inclusivePrefixes, disableExclusiveCanonicalization);
        p.process(xml, true);

        return p.getOutput();
    }

    /**
     * Always removes comments and empty namespaces; only the canonicalization flag is left to the
     * caller.
     */
    static public String processXmlDocumentWithFlag(String xml, String ns, String localName, String inclusivePrefixes, boolean disableExclusiveCanonicalization) {
        return processXmlDocumentOptions(xml, ns, localName, inclusivePrefixes, true, true, disableExclusiveCanonicalization);
    }

    /**
     * Same as the flag variant with the flag false: comments and empty namespaces are removed and
     * exclusive canonicalization is kept.
     */
    static public String processXmlDocumentSimple(String xml, String ns, String localName, String inclusivePrefixes) {
        return processXmlDocumentOptions(xml, ns, localName, inclusivePrefixes, true, true, false);
    }

    /**
     * Throws XmlSecException when verification fails or when the key algorithm is neither "rsa"
     * nor "ecdsa"; otherwise it returns normally.
     */
    static public void verifySignature(String data, Certificate signerCert, String signatureMethod, String signatureValue) {

        byte[] dataBytes = CodecUtil.toBytes(data);
        byte[] sigBytes = CodecUtil.decodeBytes(signatureValue);

        // Example: "...#rsa-sha256" gives sigAlg "rsa-sha256", keyAlgorithm "rsa" and
        // hashAlgorithm "sha256". Without '#', indexOf gives -1, so the whole string is used.
        // Without '-', substring(0, -1) throws StringIndexOutOfBoundsException.
        String sigAlg = signatureMethod.substring(signatureMethod.indexOf('#') + 1);
        String keyAlgorithm = sigAlg.substring(0, sigAlg.indexOf('-'));
        String hashAlgorithm = sigAlg.substring(sigAlg.indexOf('-') + 1);

        if (keyAlgorithm.equals("rsa")) {
            RsaSigner signer = createRsaSigner(hashAlgorithm);

            // Certificate, signature and content are all set before verify, which reports the
            // outcome as a boolean.
            signer.setVerifyingCertificate(signerCert);
            signer.setSignature(sigBytes);
            signer.addContent(dataBytes);

            if (!signer.verify()) {
                throw new XmlSecException("Failed to verify signature using SignerCert.");
            }

        } else if (keyAlgorithm.equals("ecdsa")) {
            EcdsaSigner signer = createEcdsaSigner(hashAlgorithm);
            signer.setVerifyingCertificate(signerCert);
            signer.setSignature(sigBytes);
            signer.addContent(dataBytes);

            if (!signer.verify()) {
                throw new XmlSecException("Failed to verify signature using SignerCert.");
            }

        } else {
            throw new XmlSecException("Not supported for:" + signatureMethod);
        }
    }

    /**
     * Parses signatureMethod the same way as verifySignature and returns the signature bytes
     * encoded by CodecUtil.encodeBytes as a string; an unknown key algorithm throws
     * XmlSecException.
     */
    static public String createSignature(String data, Certificate signerCert, String signatureMethod) {

        String sigAlg = signatureMethod.substring(signatureMethod.indexOf('#') + 1);
        String keyAlgorithm = sigAlg.substring(0, sigAlg.indexOf('-'));
        String hashAlgorithm = sigAlg.substring(sigAlg.indexOf('-') + 1);

        if (keyAlgorithm.equals("rsa")) {
            RsaSigner signer = createRsaSigner(hashAlgorithm);
            byte[] dataBytes = CodecUtil.toBytes(data);

            signer.setSigningCertificate(signerCert);
            signer.addContent(dataBytes);

            signer.sign();

            return CodecUtil.bytesToString(CodecUtil.encodeBytes(signer.getSignature(), false));
        } else if (keyAlgorithm.equals("ecdsa")) {
            EcdsaSigner signer = createEcdsaSigner(hashAlgorithm);
            byte[] dataBytes = CodecUtil.toBytes(data);

            signer.setSigningCertificate(signerCert);
            signer.addContent(dataBytes);

            signer.sign();

            return CodecUtil.bytesToString(CodecUtil.encodeBytes(signer.getSignature(), false));
        } else {
            throw new XmlSecException("Not support signature method:" + signatureMethod);
        }
    }

    /**
     * The lower-cased hash name is matched by suffix, so "rsa-sha256" and "SHA256" both pick the
     * sha256 branch. An empty name gets the same code as sha1, any other name throws, and a null
     * name throws NullPointerException at toLowerCase.
     */
    static private RsaSigner createRsaSigner(String hash) {
        RsaSigner signer = new RsaSigner(null, new Object());

        String hashAlg = hash.toLowerCase();
        if (hashAlg.endsWith("sha256")) {
            signer.setHashAlgorithm(2);
        } else if (hashAlg.endsWith("sha384")) {
            signer.setHashAlgorithm(3);
        } else if (hashAlg.endsWith("sha512")) {
            signer.setHashAlgorithm(4);
        } else if (hashAlg.endsWith("sha1")) {
            signer.setHashAlgorithm(0);
        } else if (hashAlg.endsWith("sha224")) {
            signer.setHashAlgorithm(1);
        } else if (hashAlg.endsWith("md5")) {
            signer.setHashAlgorithm(7);
        } else if (CodecUtil.isNullOrEmpty(hashAlg)) {
            signer.setHashAlgorithm(0);
        } else {
            throw new XmlSecException("Unsupported RSA hash algorithm: " + hashAlg);
        }
        return signer;
    }

    /**
     * Mirrors createRsaSigner's suffix rules for an EcdsaSigner, including the empty-name default
     * and the exception for unknown names.
     */
    static private EcdsaSigner createEcdsaSigner(String hash) {
        EcdsaSigner signer = new EcdsaSigner(null, new Object());

        String hashAlg = hash.toLowerCase();
        if (hashAlg.endsWith("sha256")) {
            signer.setHashAlgorithm(2);
        } else if (hashAlg.endsWith("sha384")) {
            signer.setHashAlgorithm(3);
        } else if (hashAlg.endsWith("sha512")) {
            signer.setHashAlgorithm(4);
        } else if (hashAlg.endsWith("sha1")) {
            signer.setHashAlgorithm(0);
        } else if (hashAlg.endsWith("sha224")) {
            signer.setHashAlgorithm(1);
        } else if (hashAlg.endsWith("md5")) {
            signer.setHashAlgorithm(7);
        } else if (CodecUtil.isNullOrEmpty(hashAlg)) {
            signer.setHashAlgorithm(0);
        } else {
            throw new XmlSecException("Unsupported RSA hash algorithm: " + hashAlg);
        }
        return signer;
    }

    /**
     * Encrypts the whole string in one update and returns the result after finish; the sink is
     * passed through to init.
     */
    static public byte[] encryptToBytes(String data, String encryptionMethod, ByteSink sink) {
        XmlEncryptor xmlEnc = new XmlEncryptor();

        xmlEnc.init(null, sink, xmlEnc.resolveAlgorithm(encryptionMethod));
        xmlEnc.update(data);
        xmlEnc.finish();
        return xmlEnc.getResult();
    }

    /**
     * Streams from in to out rather than returning bytes, with the algorithm resolved by the same
     * resolveAlgorithm lookup as encryptToBytes.
     */
    static public void encryptStream(InputStream in, OutputStream out, String encryptionMethod, ByteSink sink) throws IOException {
        XmlEncryptor xmlEnc = new XmlEncryptor();

        xmlEnc.init(null, sink, xmlEnc.resolveAlgorithm(encryptionMethod));
        xmlEnc.processStream(in, out);
    }

    /**
     * Matches whole URIs while ignoring case and returns bits / 8, e.g. tripledes-cbc gives 192 /
     * 8 = 24; any other URI throws XmlSecException.
     */
    static public int getCipherKeyBytes(String encryptionMethod) {
        int bits = 0;
        if (encryptionMethod.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes256-cbc")) {
            bits = 256; // 32 bytes
        } else if (encryptionMethod.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes256-gcm")) {
            bits = 256; // 32 bytes
        } else if (encryptionMethod.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc")) {
            bits = 128; // 16 bytes
        } else if (encryptionMethod.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes128-gcm")) {
            bits = 128; // 16 bytes
        } else if (encryptionMethod.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc")) {
            bits = 192; // 24 bytes
        } else if (encryptionMethod.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#aes192-gcm")) {
            bits = 192; // 24 bytes
        } else if (encryptionMethod.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
            bits = 192; // 24 bytes
        } else if (encryptionMethod.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#des-cbc")) {
            bits = 64; //  8 bytes
        } else {
            throw new XmlSecException("Not implemented for:" + encryptionMethod);
        }
        return bits / 8;
    }

    /**
     * Uses the whole signatureMethod as the hash name, so only its suffix counts, e.g.
     * "...rsa-sha256" selects sha256. When keyXml is present, the parsed key info is added as
     * content before the signData bytes, and the signed output goes to sink.
     */
    static public void signToOutput(String signData, String signatureMethod, Certificate cert, String keyXml, String keyId, ByteSink sink) {
        ByteSink sigSink = new ByteSink();
        RsaSigner signer;

        signer = createRsaSigner(signatureMethod);
        if (!CodecUtil.isNullOrEmpty(keyXml)) {
            signer.setKeyInfoEnabled(true);
            XmlSink keyInfoSink = new XmlSink();

            XmlProcessor p = new XmlProcessor();
            p.parseInto(keyXml, keyInfoSink);

            signer.addContent(keyInfoSink.getResult());
            signer.setKeyId(keyId);
        }

        sigSink.writeText(signData);
        sigSink.finish();

        signer.addContent(sigSink.toByteArray());
        signer.setSigningCertificate(cert);
        signer.signMessage();

        sink.writeBytes(signer.getOutput());
    }

    // //-----------------:---------------------
    // Xml Function
    // //-----------------:---------------------
    static public Vector findMatchingNodes(XmlElement root, String ns, String localName) {
        // Depth-first search with an explicit stack. A matching node is collected but its children
        // are not searched, so matches nested inside a match are never returned.
        Vector nodes = new Vector();
        int i;

        Vector nodeStack = new Vector();
        nodeStack.add(root);

        while (nodeStack.size() > 0) {
            XmlElement node = (XmlElement) nodeStack.get(nodeStack.size() - 1);
            nodeStack.removeElementAt(nodeStack.size() - 1);


            if (node.getNamespace().equals(ns)
                    && node.getLocalName().equals(localName)) {
                nodes.add(node);
            } else {
// Reverse push
                for (i = node.getChildCount() - 1; i >= 0; i--) {
                    // Children are pushed in reverse so the first child is popped first, which
                    // keeps results in document order.
                    nodeStack.add(node.getChild(i));
                }
            }
        }
        return nodes;
    }

    /**
     * Returns the first match in document order, or null when nothing matches.
     */
    static public XmlElement findFirstNode(XmlElement root, String ns, String localName) {
        Vector nodes = findMatchingNodes(root, ns, localName);
        if (nodes.size() == 0) {
            return null;
        }
        return (XmlElement) nodes.get(0);
    }

    static public String findNodeText(XmlElement root, String ns, String localName) {
        String text = "";

        Vector nodes = findMatchingNodes(root, ns, localName);
        // Text is returned only when exactly one node matches; zero or several matches give "".
        if (nodes.size() == 1) {
            XmlElement node = (XmlElement) nodes.get(0);
            text = node.getText();
        }
        return text;
    }

    /**
     * Scans attributes in order and returns the first whose name passes matchesName, or "" if none
     * does.
     */
    static public String getHeaderValue(XmlElement node, String attributeName) {
        String value = "";

        Vector items = node.attributes;
        for (int i = 0; i < items.size(); i++) {
            HeaderEntry item = (HeaderEntry) items.get(i);
            if (item.matchesName(attributeName)) {
                value = item.getValue();
                break;
            }
        }
        return value;
    }

    static public String findNodeHeaderValue(XmlElement root, String ns, String localName, String attributeName) {
        String text = "";

        Vector nodes = findMatchingNodes(root, ns, localName);
        // As in findNodeText, the attribute is looked up only when exactly one node matches.
        if (nodes.size() == 1) {
            XmlElement node = (XmlElement) nodes.get(0);
            text = getHeaderValue(node, attributeName);
        }
        return text;
    }

    /**
     * Both namespace and name must be exactly equal, unlike the matchesName test in
     * getHeaderValue.
     */
    static public String findHeaderValueExact(XmlElement node, String attributeName, String ns) {
        String value = "";

        Vector items = node.attributes;
        for (int i = 0; i < items.size(); i++) {
            HeaderEntry item = (HeaderEntry) items.get(i);
            if (item.getNamespace().equals(ns)
                    && item.getName().equals(attributeName)) {
                value = item.getValue();
                break;
            }
        }
        return value;
    }

    static public String generateUnderscoreId() {
        return "_" + CodecUtil.generateId();
    }

    /**
     * Copies in 4096-byte chunks until read returns 0 or -1; an IOException becomes
     * XmlSecException code 1224, and the input stream is left open.
     */
    static public void copyStream(InputStream is, ByteWriter bw) throws XmlSecException {
        int len;
        byte[] buf = new byte[4096];

        try {
            while ((len = is.read(buf)) > 0) {
                bw.write(buf, 0, len);
            }
        } catch (IOException e) {
            throw new XmlSecException(1224, "An I/O exception has occurred: " + XmlSecException.describe(e));
        }
    }

    /**
     * Parses the references from signedInfoBytes, fills each reference's content from resolver by
     * its URI, wraps them in a SignedInfo and applies it to target. Returns true whenever no
     * exception is thrown.
     */
    static public boolean parseAndApply(SignatureTarget target, byte[] signedInfoBytes, Resolver resolver) {
        String signedInfoXml = resolver.bytesToXml(signedInfoBytes);

        Vector refs = new Vector();
        XmlParser.parseReferences(refs, signedInfoXml);

        for (int i = 0; i < refs.size(); i++) {
            Reference ref = (Reference) refs.elementAt(i);

            ref.setContent(resolver.resolveReference(ref.getUri()));
        }

        SignedInfo si = new SignedInfo();
        si.setReferences(refs, true, false);

        target.apply(si);
        return true;
    }
}
