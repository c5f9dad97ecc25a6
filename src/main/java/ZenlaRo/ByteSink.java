package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects bytes and UTF-8 text until finished.
 */
public class ByteSink implements ByteWriter {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private boolean finished;

    @Override
    public void write(byte[] buffer, int offset, int length) {
        if (finished) {
            throw new IllegalStateException("The sink is finished.");
        }
        bytes.write(buffer, offset, length);
    }

    public void writeBytes(byte[] data) {
        write(data, 0, data.length);
    }

    public void writeText(String text) {
        writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Ends the writing; toByteArray still gives the bytes. */
    public void finish() {
        finished = true;
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
