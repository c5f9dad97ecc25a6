package ZenlaRo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Makes digests from an algorithm name or XML digest method URI (the part after '#' names it):
 * sha1, sha224, sha256, sha384, sha512, sha3-256..., md5, or a JDK name such as SHA-256.
 */
final class DigestFactory {

    private DigestFactory() {
    }

    static Digest createDigest(String digestMethod) throws DigestException {
        if (digestMethod == null || digestMethod.isEmpty()) {
            throw new DigestException("No digest method is given.");
        }
        String name = digestMethod.substring(digestMethod.indexOf('#') + 1).toUpperCase(Locale.ROOT);
        if (name.matches("SHA\\d+")) {
            name = name.equals("SHA1") ? "SHA-1" : "SHA-" + name.substring(3);
        }
        try {
            return new Digest(MessageDigest.getInstance(name));
        } catch (NoSuchAlgorithmException e) {
            throw new DigestException("Unsupported digest method: " + digestMethod);
        }
    }
}
