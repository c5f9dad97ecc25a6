package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts data the XML encryption way: the output is the IV followed by the cipher text (for GCM
 * with its 128-bit tag at the end), as the CipherValue of an EncryptedData holds it.
 */
public class XmlEncryptor {

    private static final String[] URIS = {
        "http://www.w3.org/2001/04/xmlenc#aes128-cbc",
        "http://www.w3.org/2001/04/xmlenc#aes192-cbc",
        "http://www.w3.org/2001/04/xmlenc#aes256-cbc",
        "http://www.w3.org/2009/xmlenc11#aes128-gcm",
        "http://www.w3.org/2009/xmlenc11#aes192-gcm",
        "http://www.w3.org/2009/xmlenc11#aes256-gcm",
        "http://www.w3.org/2001/04/xmlenc#tripledes-cbc",
        "http://www.w3.org/2001/04/xmlenc#des-cbc",
    };

    private final SecureRandom random = new SecureRandom();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int algorithm = -1;
    private byte[] key;
    private byte[] result;

    /** The algorithm code of an encryption method URI. */
    public int resolveAlgorithm(String encryptionMethod) {
        for (int i = 0; i < URIS.length; i++) {
            if (URIS[i].equalsIgnoreCase(encryptionMethod)) {
                return i;
            }
        }
        throw new XmlSecException("Not implemented for:" + encryptionMethod);
    }

    /**
     * @param key the key, or null for a new random key of the algorithm's size.
     * @param keySink receives the key used (may be null).
     * @param algorithm a code from resolveAlgorithm.
     */
    public void init(byte[] key, ByteSink keySink, int algorithm) {
        if (key == null) {
            key = new byte[XmlSecUtil.getCipherKeyBytes(URIS[algorithm])];
            random.nextBytes(key);
        }
        this.algorithm = algorithm;
        this.key = key;
        this.data.reset();
        this.result = null;
        if (keySink != null) {
            keySink.writeBytes(key);
        }
    }

    public void update(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        data.write(b, 0, b.length);
    }

    /** Encrypts what update added; getResult gives IV and cipher text. */
    public void finish() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Cipher cipher = start(out);
            out.write(cipher.doFinal(data.toByteArray()));
        } catch (GeneralSecurityException | IOException e) {
            throw new XmlSecException("Encryption failed: " + e.getMessage(), e);
        }
        result = out.toByteArray();
    }

    public byte[] getResult() {
        return result;
    }

    /** Encrypts the input stream to the output stream: IV first, then the cipher text. */
    public void processStream(InputStream in, OutputStream out) throws IOException {
        Cipher cipher;
        try {
            cipher = start(out);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                byte[] part = cipher.update(buf, 0, len);
                if (part != null) {
                    out.write(part);
                }
            }
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new XmlSecException("Encryption failed: " + e.getMessage(), e);
        }
        out.flush();
    }

    /** A cipher set up with a new IV, which is written to out. */
    private Cipher start(OutputStream out) throws GeneralSecurityException, IOException {
        if (key == null) {
            throw new XmlSecException("The encryptor is not initialised.");
        }
        Cipher cipher;
        if (algorithm >= 3 && algorithm <= 5) {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            out.write(iv);
        } else {
            String name = algorithm <= 2 ? "AES" : algorithm == 6 ? "DESede" : "DES";
            byte[] iv = new byte[algorithm <= 2 ? 16 : 8];
            random.nextBytes(iv);
            cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name), new IvParameterSpec(iv));
            out.write(iv);
        }
        return cipher;
    }
}
