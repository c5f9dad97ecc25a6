package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream that collects the bytes written to it in buffer and, on close, runs its cipher over them
 * (flushCipher, which leaves the result in buffer); getResult then gives the result.
 */
abstract class BlockCipherStream extends OutputStream {

    /** Whether the stream decrypts; else it encrypts. */
    protected boolean decrypt;
    /** Whether the cipher text carries block padding that the cipher removes. */
    protected boolean padded;
    /** Whether the input may have any length; else it must be alignedInputSize bytes. */
    protected boolean streaming;
    protected final byte[] key;
    protected final ByteArrayOutputStream buffer;
    private final int filePad;
    private final int alignedInputSize;
    private boolean closed;

    /**
     * @param key the key of the cipher.
     * @param inputBlock the block size in bytes the input is aligned to.
     * @param outputBlock the block size in bytes of the output.
     * @param filePad how many pad bytes end the plain text when the cipher text has no padding of
     *        its own; they are dropped after decryption.
     * @param alignedInputSize the input's size, aligned to inputBlock.
     * @param chunkSize the size of the chunks the input comes in.
     */
    protected BlockCipherStream(byte[] key, int inputBlock, int outputBlock, int filePad, int alignedInputSize,
            int chunkSize) {
        // The cipher of javax.crypto does its own blocking, so only the sizes of the whole input
        // and of the file's pad are needed here.
        this.key = key;
        this.filePad = filePad;
        this.alignedInputSize = alignedInputSize;
        this.buffer = new ByteArrayOutputStream(Math.max(alignedInputSize, 32));
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("The cipher stream is closed.");
        }
        if (!streaming && buffer.size() + len > alignedInputSize) {
            throw new IOException("The cipher stream takes " + alignedInputSize + " bytes only.");
        }
        buffer.write(b, off, len);
    }

    /** Runs the cipher over the collected bytes. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (!streaming && buffer.size() != alignedInputSize) {
            throw new IOException("The cipher stream got " + buffer.size() + " of " + alignedInputSize + " bytes.");
        }
        try {
            flushCipher();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("The cipher failed: " + e.getMessage(), e);
        }
        if (decrypt && !padded && filePad > 0) {
            byte[] plain = buffer.toByteArray();
            buffer.reset();
            buffer.write(plain, 0, Math.max(0, plain.length - filePad));
        }
    }

    /** The bytes the cipher produced once the stream is closed. */
    public byte[] getResult() {
        return buffer.toByteArray();
    }

    /** Replaces the bytes in buffer with the cipher's result. */
    protected abstract void flushCipher() throws Exception;
}
