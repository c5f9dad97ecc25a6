package ZenlaRo;

/**
 * One source of a stage transfer: its name and the buffer holding its data.
 */
class StageEntry
{
    private final String source;
    private final ByteAccumulator buffer;

    public StageEntry(String source, ByteAccumulator buffer)
    {
        this.source = source;
        this.buffer = buffer;
    }

    public String getSource()
    {
        return source;
    }

    public ByteAccumulator getBuffer()
    {
        return buffer;
    }
}
