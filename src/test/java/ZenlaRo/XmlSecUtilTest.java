/*
 * Tests XmlSecUtil's XML signature, digest, canonicalisation, reference checking, encryption and
 * node search against JDK primitives. Generated keys sign data through XmlSecUtil, and
 * java.security Signature, MessageDigest and Cipher then check the results on their own.
 * Algorithms are named by URI. Canonical output is compared as exact strings, so attribute order,
 * quoting and namespace placement all matter.
 */
package ZenlaRo;

import static org.junit.jupiter.api.Assertions.*;

import java.security.*;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class XmlSecUtilTest {

    /**
     * Algorithm URIs in the tests are these prefixes plus a fragment such as "rsa-sha256".
     */
    static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#", ENC = "http://www.w3.org/2001/04/xmlenc#";

    static KeyPair keys(String alg) throws Exception {
        return KeyPairGenerator.getInstance(alg).generateKeyPair();
    }

    /**
     * Checks a Base64 signature over the data's default-charset bytes with the JDK alone, so a
     * pass does not rely on XmlSecUtil's own verifier.
     */
    static boolean jdkVerifies(String alg, KeyPair k, String data, String sig) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initVerify(k.getPublic());
        s.update(data.getBytes());
        return s.verify(Base64.getDecoder().decode(sig));
    }

    @Test
    void signaturesVerifyAndTamperingIsRefused() throws Exception {
        KeyPair rsaKeys = keys("RSA"), ecKeys = keys("EC");
        Certificate rsa = new Certificate(rsaKeys.getPublic(), rsaKeys.getPrivate()), ec = new Certificate(ecKeys.getPublic(), ecKeys.getPrivate());
        String data = "<SignedInfo>x</SignedInfo>";
        String sig = XmlSecUtil.createSignature(data, rsa, MORE + "rsa-sha256");
        assertTrue(jdkVerifies("SHA256withRSA", rsaKeys, data, sig));
        // A certificate holding only the public key is enough to verify; success returns normally
        // and failure throws XmlSecException.
        XmlSecUtil.verifySignature(data, new Certificate(rsaKeys.getPublic(), null), MORE + "rsa-sha256", sig);
        // One appended space changes the signed bytes, so verification must throw.
        assertThrows(XmlSecException.class, () -> XmlSecUtil.verifySignature(data + " ", rsa, MORE + "rsa-sha256", sig));

        String ecSig = XmlSecUtil.createSignature(data, ec, MORE + "ecdsa-sha384");
        assertTrue(jdkVerifies("SHA384withECDSAinP1363Format", ecKeys, data, ecSig)); // XML form: r || s
        XmlSecUtil.verifySignature(data, ec, MORE + "ecdsa-sha384", ecSig);
        assertThrows(XmlSecException.class, () -> XmlSecUtil.verifySignature("y", ec, MORE + "ecdsa-sha384", ecSig));
        // Algorithm URIs outside the supported set are refused when signing, not only when
        // verifying.
        assertThrows(XmlSecException.class, () -> XmlSecUtil.createSignature(data, rsa, "urn:x#dsa-sha1"));
        assertThrows(XmlSecException.class, () -> XmlSecUtil.createSignature(data, rsa, MORE + "rsa-whirlpool"));

        ByteSink sink = new ByteSink(); // signToOutput signs the canonical key info, then the data
        XmlSecUtil.signToOutput("payload", MORE + "rsa-sha512", rsa, "<k:K xmlns:k=\"urn:k\"  a='1'/>", "K1", sink);
        String out = new String(sink.toByteArray());
        // Takes the text between the first '>' and the closing SignatureValue tag, which relies on
        // the output opening with the SignatureValue start tag.
        String value = out.substring(out.indexOf('>') + 1, out.indexOf("</SignatureValue>"));
        // The signed bytes are the canonical key info followed by the payload: the double space is
        // collapsed, the single quotes become double quotes and the empty element is written as a
        // start and end tag.
        assertTrue(jdkVerifies("SHA512withRSA", rsaKeys, "<k:K xmlns:k=\"urn:k\" a=\"1\"></k:K>payload", value));
        assertTrue(out.contains("Id=\"K1\""));
    }

    @Test
    void digestsCanonicalFormAndReferenceChecks() throws Exception {
        byte[] abc = "abc".getBytes();
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", XmlSecUtil.hashBytesToString(abc, ENC + "sha256"));
        // The digest is chosen by the fragment even under an unrelated namespace such as urn:x; an
        // unknown fragment throws DigestException.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", XmlSecUtil.hashBytesToString(abc, "urn:x#sha1"));
        assertThrows(DigestException.class, () -> XmlSecUtil.hashBytesToString(abc, "urn:x#nohash"));

        String xml = "<r:R xmlns:r=\"urn:r\" xmlns:a=\"urn:a\"><a:I b='x'  ID=\"1\"><!--c--><a:V>t</a:V></a:I></r:R>";
        // The element is cut out with its namespace declared on it; the comment, the extra space
        // and the single quotes are dropped, and attributes are sorted, putting ID before b.
        assertEquals("<a:I xmlns:a=\"urn:a\" ID=\"1\" b=\"x\"><a:V>t</a:V></a:I>", XmlSecUtil.processXmlDocumentSimple(xml, "urn:a", "I", null));
        assertEquals("<a:I xmlns:a=\"urn:a\" ID=\"1\" b=\"x\"><!--c--><a:V>t</a:V></a:I>",
                XmlSecUtil.processXmlDocument(xml, "urn:a", "I", null, false, true));
        // With the flag set, the ancestor's unused urn:r declaration is carried onto the element
        // as well.
        assertEquals("<a:I xmlns:a=\"urn:a\" xmlns:r=\"urn:r\" ID=\"1\" b=\"x\"><a:V>t</a:V></a:I>",
                XmlSecUtil.processXmlDocumentWithFlag(xml, "urn:a", "I", null, true));
        assertThrows(XmlSecException.class, () -> XmlSecUtil.processXmlDocumentSimple(xml, "urn:b", "I", null));

        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("body".getBytes()));
        byte[] si = ("<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:Reference URI=\"#b\"><ds:DigestMethod Algorithm=\""
                + ENC + "sha256\"/><ds:DigestValue>" + digest + "</ds:DigestValue></ds:Reference></ds:SignedInfo>").getBytes();
        // The content is held in an array so the resolver closure sees it change later in the
        // test.
        String[] content = { "body" };
        Resolver resolver = new Resolver() {
            public String bytesToXml(byte[] b) { return new String(b); }
            public byte[] resolveReference(String uri) { return uri.equals("#b") ? content[0].getBytes() : null; }
        };
        // The reference digest matches the resolved "body", so parseAndApply returns true.
        assertTrue(XmlSecUtil.parseAndApply(s -> { }, si, resolver));
        content[0] = "bodY";
        // After the content changes to "bodY" the digest no longer matches; the check throws, and
        // fail() in the callback shows the callback is never reached.
        assertThrows(XmlSecException.class, () -> XmlSecUtil.parseAndApply(s -> fail(), si, resolver));
    }

    @Test
    void encryptionGivesIvAndCipherTextUnderAKeyOfTheMethodsSize() throws Exception {
        String e11 = "http://www.w3.org/2009/xmlenc11#";
        for (String m : new String[] { ENC + "aes192-cbc", e11 + "aes128-gcm", ENC + "tripledes-cbc", ENC + "des-cbc" }) {
            ByteSink key = new ByteSink();
            XmlSecUtil.encryptToBytes("x", m, key);
            // The key sink receives the generated key, whose length must equal the size the method
            // URI calls for.
            assertEquals(XmlSecUtil.getCipherKeyBytes(m), key.toByteArray().length, m);
        }
        ByteSink key = new ByteSink();
        byte[] gcm = XmlSecUtil.encryptToBytes("secret", e11 + "aes256-gcm", key);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM output is a 12-byte IV followed by the cipher text with its 128-bit tag.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.toByteArray(), "AES"), new GCMParameterSpec(128, gcm, 0, 12));
        assertEquals("secret", new String(c.doFinal(gcm, 12, gcm.length - 12)));

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        XmlSecUtil.encryptStream(new java.io.ByteArrayInputStream(new byte[100]), out, ENC + "aes128-cbc", key = new ByteSink());
        // 100 bytes padded to the next 16-byte block give 112 bytes, plus the 16-byte IV, 128 in
        // all.
        assertEquals(16 + 112, out.size()); // IV, padded cipher text
        assertThrows(XmlSecException.class, () -> XmlSecUtil.getCipherKeyBytes(ENC + "rc4"));
        assertThrows(XmlSecException.class, () -> XmlSecUtil.encryptToBytes("x", ENC + "rc4", new ByteSink()));
    }

    @Test
    void nodeSearchStopsAtMatchesAndTextNeedsOneMatch() {
        // a and b are both urn:a N elements, a also has a nested N child, and b sits under the
        // unrelated O.
        XmlElement root = new XmlElement("", "R"), a = new XmlElement("urn:a", "N"), o = new XmlElement("", "O"),
                b = new XmlElement("urn:a", "N");
        a.addChild(new XmlElement("urn:a", "N"));
        a.appendText("t");
        a.attributes.add(new HeaderEntry("urn:x", "Id", "x:Id", "7"));
        o.addChild(b);
        root.addChild(a);
        root.addChild(o);
        // The search does not descend into a match, so a's nested N is skipped while b under O is
        // found.
        assertEquals(Arrays.asList(a, b), XmlSecUtil.findMatchingNodes(root, "urn:a", "N"));
        assertNull(XmlSecUtil.findFirstNode(root, "urn:b", "N"));
        // From the root, two elements match, so no single text is chosen and the result is empty;
        // from a, only a matches and its text is returned.
        assertEquals("", XmlSecUtil.findNodeText(root, "urn:a", "N"));
        assertEquals("t", XmlSecUtil.findNodeText(a, "urn:a", "N"));
        // The attribute is looked up by its qualified name, prefix included.
        assertEquals("7", XmlSecUtil.findNodeHeaderValue(a, "urn:a", "N", "x:Id"));
    }
}
