package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a client-side encrypted file: the file key is the metadata key decrypted with the key
 * encryption key (AES/ECB/PKCS5Padding); the file is its 16-byte IV followed by the AES/CBC/PKCS5Padding
 * cipher text of the content.
 */
class ChunkDecryptor {

    private byte[] fileKey;
    private long expectedLength = -1;

    /**
     * @param metakey the encrypted file key of the file's metadata.
     * @param kek the key encryption key (the stage's master key).
     * @param expectedLength the plain file's length, or -1 when unknown.
     */
    void init(byte[] metakey, byte[] kek, long expectedLength) {
        try {
            Cipher keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            keyCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"));
            fileKey = keyCipher.doFinal(metakey);
        } catch (Exception e) {
            throw new IllegalArgumentException("The file key can't be decrypted: " + e.getMessage(), e);
        }
        this.expectedLength = expectedLength;
    }

    /** Replaces the IV and cipher text in buffer with the plain content. */
    void finish(ByteArrayOutputStream buffer) throws Exception {
        byte[] data = buffer.toByteArray();
        if (data.length < 16) {
            throw new IOException("The encrypted file is shorter than its IV.");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(data, 0, 16));
        byte[] plain = cipher.doFinal(data, 16, data.length - 16);
        if (expectedLength >= 0 && plain.length != expectedLength) {
            throw new IOException("The decrypted file has " + plain.length + " bytes, not " + expectedLength + ".");
        }
        buffer.reset();
        buffer.write(plain, 0, plain.length);
    }
}
