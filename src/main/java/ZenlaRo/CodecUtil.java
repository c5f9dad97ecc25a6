package ZenlaRo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Text, hex and base64 conversions of the XML security and authorisation code.
 */
final class CodecUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CodecUtil() {
    }

    /** UTF-8 bytes of a text. */
    static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** UTF-8 bytes of a text (same as toBytes). */
    static byte[] getBytes(String s) {
        return toBytes(s);
    }

    /** The text of UTF-8 bytes. */
    static String bytesToString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Lower-case hex of bytes. */
    static String formatBytes(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = HEX[(b[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[b[i] & 0xF];
        }
        return new String(out);
    }

    /** Base64 of bytes, in lines of 76 characters when wrapLines is true. */
    static byte[] encodeBytes(byte[] b, boolean wrapLines) {
        return (wrapLines ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(b);
    }

    /** The bytes of a base64 text; line breaks and other whitespace are skipped. */
    static byte[] decodeBytes(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** A new random identifier. */
    static String generateId() {
        return UUID.randomUUID().toString();
    }
}
