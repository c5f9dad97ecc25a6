package ZenlaRo;

/**
 * The content an upload task sends.
 */
class StreamSource
{
    private ByteAccumulator content;

    public void setContent(ByteAccumulator content)
    {
        this.content = content;
    }

    public ByteAccumulator getContent()
    {
        return content;
    }
}
