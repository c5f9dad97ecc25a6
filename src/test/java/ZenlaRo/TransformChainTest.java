package ZenlaRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import org.junit.jupiter.api.Test;

class TransformChainTest {

    // keytool -genkeypair -keyalg EC -dname CN=T: version 3, one extension
    static final String CERT = "MIIBMDCB1qADAgECAgkAgZoXsj94edgwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBVDAeFw0yNTAxMDEx"
            + "NjU3MzJaFw0zNDEyMzAxNjU3MzJaMAwxCjAIBgNVBAMTAVQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQCboPxjULISFKBHS1k"
            + "Btx3ldobNjrknkmXUIF5hTVCw60fB9Z+hW50Tn+c2s5R5wGxNQUi4zFKsFx66ZHtu6JgoyEwHzAdBgNVHQ4EFgQUX4kdpv5A5uvK"
            + "mNxMMVvx8IslPVowCgYIKoZIzj0EAwIDSQAwRgIhAJZupbKZ26FDbqH5IimIrLn7GvRYfrpt3LRg9axtsmT7AiEAskjv4Z4kBbHq"
            + "4T4jTYpe3aLd7mRTFdpqPY1lRAuZDxs=";

    static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    static byte[] encode(TransformChain tc) throws Exception {
        EncodingBuffer out = new EncodingBuffer();
        tc.encode(out);
        return out.toByteArray();
    }

    static byte[] tlv(int tag, byte[]... parts) { // contents under 256 bytes
        ByteArrayOutputStream c = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        for (byte[] p : parts) c.writeBytes(p);
        o.write(tag);
        if (c.size() > 127) o.write(0x81);
        o.write(c.size());
        o.writeBytes(c.toByteArray());
        return o.toByteArray();
    }

    @Test
    void certificateTbsDecodesToItsFieldsAndEncodesToTheSameBytes() throws Exception {
        byte[] der = Base64.getDecoder().decode(CERT);
        X509Certificate cert = x509(der);
        byte[] tbs = cert.getTBSCertificate();
        assertEquals(4 + tbs.length, new TransformChain().decode(der, 4)); // inside the certificate
        TransformChain tc = new TransformChain();
        assertEquals(tbs.length, tc.decode(tbs, 0));
        assertTrue(tc.decoded && tc.filter1.isPresent() && tc.filter10.isPresent());
        assertFalse(tc.filter8.isPresent() || tc.filter9.isPresent());
        assertEquals(cert.getSerialNumber(), tc.filter2.getValue());
        assertEquals("CN=T", tc.filter4.getName());
        assertEquals(cert.getNotAfter(), tc.filter5.getNotAfter());
        assertEquals(cert.getPublicKey(), tc.filter7.getPublicKey("EC"));
        assertArrayEquals(tbs, encode(tc));

        byte[] bad = tbs.clone();
        bad[45] = 0x31; // the Validity SEQUENCE tag
        for (byte[] b : new byte[][] { bad, Arrays.copyOf(tbs, tbs.length - 1) }) {
            TransformChain t = new TransformChain();
            assertEquals(0, t.decode(b, 0));
            assertFalse(t.decoded);
        }
        assertThrows(EncodingException.class, () -> encode(new TransformChain()));
    }

    @Test
    void versionAndOptionalTagsAreWrittenOnlyWhenPresent() throws Exception {
        TransformChain tc = new TransformChain();
        tc.filter1.setPresent(false);
        tc.filter2.setValue(BigInteger.valueOf(123456789));
        tc.filter3.setAlgorithm("1.2.840.10045.4.3.2");
        tc.filter4.setName("CN=I,O=E");
        tc.filter5.setNotBefore(new Date(1700000000000L));
        tc.filter5.setNotAfter(new Date(2600000000000L)); // 2052: GeneralizedTime
        tc.filter6.setName("CN=S");
        tc.filter7.setPublicKey(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic());
        byte[] v1 = encode(tc);
        byte[] alg = tlv(0x30, tlv(6, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2 }));
        X509Certificate cert = x509(tlv(0x30, v1, alg, tlv(3, new byte[1])));
        assertEquals(1, cert.getVersion());
        assertEquals(BigInteger.valueOf(123456789), cert.getSerialNumber());
        assertEquals("CN=I,O=E", cert.getIssuerX500Principal().getName());
        assertEquals(new Date(2600000000000L), cert.getNotAfter());
        TransformChain back = new TransformChain();
        assertEquals(v1.length, back.decode(v1, 0));
        assertFalse(back.filter1.isPresent() || back.filter10.isPresent());

        // [2] alone is not taken for [1] and goes out again in its place
        tc.filter9.setPresent(true);
        tc.filter9.setContent(new byte[] { 3, 2, 0, 5 });
        byte[] withId = encode(tc);
        back = new TransformChain();
        assertEquals(withId.length, back.decode(withId, 0));
        assertFalse(back.filter8.isPresent());
        assertArrayEquals(new byte[] { 3, 2, 0, 5 }, back.filter9.getContent());
        assertArrayEquals(withId, encode(back));
    }
}
