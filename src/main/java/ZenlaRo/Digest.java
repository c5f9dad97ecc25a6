package ZenlaRo;

import java.security.MessageDigest;

/**
 * A message digest being computed.
 */
public class Digest {

    private final MessageDigest digest;

    Digest(MessageDigest digest) {
        this.digest = digest;
    }

    public void update(byte[] data) {
        digest.update(data);
    }

    /** The digest of everything added; the digest starts again empty. */
    public byte[] finish() {
        return digest.digest();
    }
}
