package ZenlaRo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing byte buffer: bytes are appended and read back as bytes or as UTF-8 text.
 */
public class ByteAccumulator
{
    private byte[] data;
    private int length;

    public ByteAccumulator()
    {
        this(1024);
    }

    public ByteAccumulator(int capacity)
    {
        data = new byte[Math.max(capacity, 16)];
    }

    public void append(byte[] bytes, int offset, int count)
    {
        if (count <= 0)
        {
            return;
        }
        if (length + count > data.length)
        {
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + count));
        }
        System.arraycopy(bytes, offset, data, length, count);
        length += count;
    }

    /** A copy of count bytes from the offset. */
    public byte[] getBytes(int offset, int count)
    {
        return Arrays.copyOfRange(data, offset, offset + count);
    }

    public byte[] toByteArray()
    {
        return Arrays.copyOf(data, length);
    }

    /** The backing array; its first getLength() bytes are the content. */
    public byte[] getData()
    {
        return data;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * Takes the content as UTF-8 text and empties the buffer, so the next response collected
     * into it starts afresh.
     */
    public String getText()
    {
        String text = new String(data, 0, length, StandardCharsets.UTF_8);
        length = 0;
        return text;
    }
}
