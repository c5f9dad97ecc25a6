package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.zip.GZIPOutputStream;

/**
 * Collects delimited rows into gzip'd chunks for a stage upload. A chunk holds whole rows and at
 * most partSize bytes before compression (a single larger row makes a chunk of its own); a
 * partSize of 0 or less puts every row into one chunk. Rows are appended piece by piece; the
 * piece that ends a row is appended with endOfRow true. flush() closes the last, partly filled
 * chunk; nextChunk() then hands the chunks out in order.
 */
class UploadBuffer
{
    private final int partSize;
    private final ConnectionProperties connection;
    private final ArrayDeque<ByteAccumulator> chunks = new ArrayDeque<ByteAccumulator>();
    private final ByteArrayOutputStream row = new ByteArrayOutputStream();
    private ByteArrayOutputStream compressed;
    private GZIPOutputStream gzip;
    private long chunkSize;
    private int chunkCount;

    public UploadBuffer(int partSize, ConnectionProperties connection)
    {
        this.partSize = partSize;
        this.connection = connection;
    }

    /** Appends part of a row; endOfRow marks the piece that ends it. */
    public void append(byte[] data, boolean endOfRow) throws SnowflakeException
    {
        row.write(data, 0, data.length);
        if (endOfRow)
        {
            if (partSize > 0 && chunkSize > 0 && chunkSize + row.size() > partSize)
            {
                finishChunk();
            }
            try
            {
                if (gzip == null)
                {
                    compressed = new ByteArrayOutputStream();
                    gzip = new GZIPOutputStream(compressed);
                }
                row.writeTo(gzip);
            }
            catch (IOException e)
            {
                throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
            }
            chunkSize += row.size();
            row.reset();
        }
    }

    /** Closes the current chunk, if it holds any row, so that nextChunk returns it too. */
    public void flush() throws SnowflakeException
    {
        finishChunk();
    }

    /** The next finished chunk (gzip data), or null when there is none. */
    public ByteAccumulator nextChunk()
    {
        return chunks.poll();
    }

    /** Number of chunks finished so far, including those already taken. */
    public int getChunkCount()
    {
        return chunkCount;
    }

    /** Drops the rows and chunks not yet taken. */
    public void discard()
    {
        chunks.clear();
        row.reset();
        gzip = null;
        compressed = null;
        chunkSize = 0;
    }

    public void close()
    {
        discard();
    }

    private void finishChunk() throws SnowflakeException
    {
        if (gzip == null)
            return;
        try
        {
            gzip.finish();
        }
        catch (IOException e)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
        }
        byte[] data = compressed.toByteArray();
        ByteAccumulator chunk = new ByteAccumulator();
        chunk.append(data, 0, data.length);
        chunks.add(chunk);
        chunkCount++;
        gzip = null;
        compressed = null;
        chunkSize = 0;
    }
}
