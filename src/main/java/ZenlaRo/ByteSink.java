package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects bytes and UTF-8 text.
 */
public class ByteSink implements ByteWriter {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    @Override
    public void write(byte[] buffer, int offset, int length) {
        bytes.write(buffer, offset, length);
    }

    public void writeBytes(byte[] data) {
        write(data, 0, data.length);
    }

    public void writeText(String text) {
        writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Ends the writing; the bytes need no closing, so there is nothing to do. */
    public void finish() {
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
