/*
 * Checks that TransformChain decodes a DER TBSCertificate into its fields and re-encodes it to
 * exactly the same bytes. A certificate made by keytool is the base input. Optional unique IDs are
 * spliced into that input to show that they round-trip and that the JDK reads them once the bytes
 * are signed into a certificate. The helpers x509, encode and tlv build the DER structures and
 * parse them.
 */
package ZenlaRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class TransformChainTest {

    // keytool -genkeypair -keyalg EC -dname CN=T: version 3, one extension
    static final String CERT = "MIIBMDCB1qADAgECAgkAgZoXsj94edgwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBVDAeFw0yNTAxMDEx"
            + "NjU3MzJaFw0zNDEyMzAxNjU3MzJaMAwxCjAIBgNVBAMTAVQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQCboPxjULISFKBHS1k"
            + "Btx3ldobNjrknkmXUIF5hTVCw60fB9Z+hW50Tn+c2s5R5wGxNQUi4zFKsFx66ZHtu6JgoyEwHzAdBgNVHQ4EFgQUX4kdpv5A5uvK"
            + "mNxMMVvx8IslPVowCgYIKoZIzj0EAwIDSQAwRgIhAJZupbKZ26FDbqH5IimIrLn7GvRYfrpt3LRg9axtsmT7AiEAskjv4Z4kBbHq"
            + "4T4jTYpe3aLd7mRTFdpqPY1lRAuZDxs=";

    /**
     * Parses DER bytes with the JDK's X.509 factory, which serves as an independent check of what
     * TransformChain writes.
     */
    static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * Runs the chain's encoder into a fresh buffer and returns the bytes it wrote.
     */
    static byte[] encode(TransformChain tc) throws Exception {
        EncodingBuffer out = new EncodingBuffer();
        tc.encode(out);
        return out.toByteArray();
    }

    /**
     * Concatenates the parts in order and wraps them as one tag-length-value element, so nested
     * tlv calls build DER trees.
     */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        for (byte[] p : parts) c.writeBytes(p);
        return EncodedElement.encodeTlv(tag, c.toByteArray());
    }

    @Test
    void certificateTbsDecodesToItsFieldsAndEncodesToTheSameBytes() throws Exception {
        byte[] der = Base64.getDecoder().decode(CERT);
        X509Certificate cert = x509(der);
        byte[] tbs = cert.getTBSCertificate();
        // decode returns the offset just past the element, not its length: starting at 4, inside
        // the certificate's outer SEQUENCE, it ends at 4 + tbs.length.
        assertEquals(4 + tbs.length, new TransformChain().decode(der, 4)); // inside the certificate
        TransformChain tc = new TransformChain();
        assertEquals(tbs.length, tc.decode(tbs, 0));
        assertTrue(tc.decoded && tc.version.isPresent() && tc.extensions.isPresent());
        assertFalse(tc.issuerUniqueId.isPresent() || tc.subjectUniqueId.isPresent());
        assertArrayEquals(tbs, encode(tc));

        byte[] bad = tbs.clone();
        bad[45] = 0x31; // the Validity SEQUENCE tag
        for (byte[] b : new byte[][] { bad, Arrays.copyOf(tbs, tbs.length - 1) }) {
            TransformChain t = new TransformChain();
            // A wrong tag or a truncated input makes decode return 0 and leave decoded false, with
            // no exception.
            assertEquals(0, t.decode(b, 0));
            assertFalse(t.decoded);
        }
        // Encoding a chain that was never decoded has no fields to write and throws.
        assertThrows(EncodingException.class, () -> encode(new TransformChain()));
    }

    @Test
    void uniqueIdsAreWrittenAsImplicitBitStringsThatTheJdkReads() throws Exception {
        byte[] tbs = x509(Base64.getDecoder().decode(CERT)).getTBSCertificate();
        int ext = tbs.length - 35; // the extensions [3] end the TBSCertificate; the version [0] is at 3 to 7
        // Each unique ID is an implicit BIT STRING whose first content byte counts the unused
        // trailing bits: 6 unused bits of 0x40 leave the two bits 0 and 1, and 7 unused bits of
        // 0x80 leave the single bit 1, matching the booleans checked below.
        byte[] iid = tlv(0x81, new byte[] { 6, 0x40 }), sid = tlv(0x82, new byte[] { 7, (byte) 0x80 });
        // The outer header is skipped, and the IDs are inserted between the subject public key
        // info and the extensions, where X.509 places [1] and [2].
        byte[] ids = tlv(0x30, Arrays.copyOfRange(tbs, 3, ext), iid, sid, Arrays.copyOfRange(tbs, ext, tbs.length));
        TransformChain tc = new TransformChain();
        assertEquals(ids.length, tc.decode(ids, 0));
        byte[] written = encode(tc);
        assertArrayEquals(ids, written);
        KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(written);
        byte[] alg = tlv(0x30, tlv(6, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2 }));
        // A certificate is a SEQUENCE of the TBS bytes, an algorithm identifier and a BIT STRING
        // whose leading 0 byte says no bits are unused before the signature.
        X509Certificate cert = x509(tlv(0x30, written, alg, tlv(3, new byte[1], s.sign())));
        // Verification succeeds only if the JDK reads back exactly the bytes that were signed, so
        // it confirms the re-encoded layout.
        cert.verify(kp.getPublic());
        assertArrayEquals(new boolean[] { false, true }, cert.getIssuerUniqueID());
        assertArrayEquals(new boolean[] { true }, cert.getSubjectUniqueID());
        TransformChain back = new TransformChain();
        assertEquals(written.length, back.decode(cert.getTBSCertificate(), 0));
        assertArrayEquals(new byte[] { 6, 0x40 }, back.issuerUniqueId.content);
        assertArrayEquals(new byte[] { 7, (byte) 0x80 }, back.subjectUniqueId.content);

        // without version and extensions, [2] alone is not taken for [1] and goes out again in its place
        byte[] v1 = tlv(0x30, Arrays.copyOfRange(tbs, 8, ext), sid);
        // Bytes from 8 on skip the header and the version, so this TBS holds only the v1 fields
        // plus subjectUniqueId.
        back = new TransformChain();
        assertEquals(v1.length, back.decode(v1, 0));
        assertFalse(back.version.isPresent() || back.issuerUniqueId.isPresent() || back.extensions.isPresent());
        assertArrayEquals(v1, encode(back));
    }
}
