/*
 * Checks the references of an XML signature: with check set, each reference's content is digested
 * with its stated method and compared with its decoded digest value. Missing content, a digest
 * failure or a mismatch throws XmlSecException.
 */
package ZenlaRo;

import java.security.MessageDigest;
import java.util.Vector;

/**
 * The references of an XML signature, checked against their contents.
 */
public class SignedInfo {

    /** With check, each reference's content must have the digest its SignedInfo states. */
    public void setReferences(Vector refs, boolean check, boolean append) {
        if (check) {
            for (Object o : refs) {
                checkDigest((Reference) o);
            }
        }
    }

    private static void checkDigest(Reference ref) {
        if (ref.getContent() == null) {
            throw new XmlSecException("The reference " + ref.getUri() + " has no content.");
        }
        byte[] actual;
        try {
            Digest digest = DigestFactory.createDigest(ref.getDigestMethod());
            digest.update(ref.getContent());
            actual = digest.finish();
        } catch (DigestException e) {
            throw new XmlSecException(e.getMessage(), e);
        }
        byte[] expected;
        try {
            expected = CodecUtil.decodeBytes(ref.getDigestValue() == null ? "" : ref.getDigestValue());
        } catch (IllegalArgumentException e) {
            // An undecodable digest value becomes an empty array, which no non-empty digest
            // equals.
            expected = new byte[0];
        }
        // isEqual is false for arrays of different lengths as well as for differing bytes.
        if (!MessageDigest.isEqual(actual, expected)) {
            throw new XmlSecException("The digest of the reference " + ref.getUri() + " does not match.");
        }
    }
}
