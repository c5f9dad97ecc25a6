package ZenlaRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Compresses bytes to a gzip stream (RFC 1952). Use it in memory (setOutput, write..., finish) or
 * on a stream (setInput, setOutput, compress).
 */
public class GzipCompressor
{
    private int level;
    private int strategy;
    private String fileName;
    private InputStream input;
    private OutputStream output;
    private Deflater deflater;
    private final CRC32 crc = new CRC32();
    private long inputSize;
    private final byte[] buffer = new byte[8192];
    private final byte[] outBuffer = new byte[8192];

    public GzipCompressor()
    {
        reset();
    }

    /** Back to the defaults (level 6, default strategy), without input or output. */
    public void reset()
    {
        if (deflater != null)
        {
            deflater.end();
        }
        deflater = null;
        level = 6;
        strategy = Deflater.DEFAULT_STRATEGY;
        fileName = null;
        input = null;
        output = null;
        crc.reset();
        inputSize = 0;
    }

    /** 0 (store) to 9 (smallest). */
    public void setLevel(int level)
    {
        this.level = level;
    }

    /** 0 default, 1 filtered, 2 Huffman only (the Deflater strategies). */
    public void setStrategy(int strategy)
    {
        this.strategy = strategy;
    }

    /** Gzip (4) is the only mode, so there is nothing to set. */
    public void setMode(int mode)
    {
    }

    /** The original file name written into the gzip header. */
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setInput(InputStream input)
    {
        this.input = input;
    }

    public void setOutput(OutputStream output)
    {
        this.output = output;
    }

    /** Compresses the whole input stream to the output and finishes the stream. */
    public void compress()
    {
        try
        {
            int n;
            while ((n = input.read(buffer, 0, buffer.length)) >= 0)
            {
                writeBytes(buffer, 0, n);
            }
            finishStream();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public void write(byte[] data, int offset, int count) throws SnowflakeException
    {
        try
        {
            writeBytes(data, offset, count);
        }
        catch (IOException e)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
        }
    }

    /** Writes the rest of the compressed data and the trailer. */
    public void finish() throws SnowflakeException
    {
        try
        {
            finishStream();
        }
        catch (IOException e)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
        }
    }

    private void start() throws IOException
    {
        if (deflater != null)
        {
            return;
        }
        deflater = new Deflater(level, true);
        deflater.setStrategy(strategy);
        byte[] name = fileName == null ? null : fileName.getBytes(StandardCharsets.ISO_8859_1);
        // magic, CM=deflate, FLG (FNAME when a name is set), MTIME=0, XFL=0, OS=255 (unknown)
        output.write(new byte[] { 0x1f, (byte) 0x8b, 8, (byte) (name == null ? 0 : 8), 0, 0, 0, 0, 0, (byte) 255 });
        if (name != null)
        {
            output.write(name);
            output.write(0);
        }
    }

    private void writeBytes(byte[] data, int offset, int count) throws IOException
    {
        start();
        if (count <= 0)
        {
            return;
        }
        crc.update(data, offset, count);
        inputSize += count;
        deflater.setInput(data, offset, count);
        while (!deflater.needsInput())
        {
            drain();
        }
    }

    private void finishStream() throws IOException
    {
        start();
        deflater.finish();
        while (!deflater.finished())
        {
            drain();
        }
        writeInt((int) crc.getValue());
        writeInt((int) inputSize);
        output.flush();
        deflater.end();
        deflater = null;
        crc.reset();
        inputSize = 0;
    }

    private void drain() throws IOException
    {
        int n = deflater.deflate(outBuffer, 0, outBuffer.length);
        if (n > 0)
        {
            output.write(outBuffer, 0, n);
        }
    }

    private void writeInt(int v) throws IOException
    {
        output.write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
    }
}
