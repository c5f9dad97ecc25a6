package ZenlaRo;

/**
 * Passes decoded characters on to a CharSink.
 */
public class SinkWriter
{
    private final CharSink sink;

    public SinkWriter(CharSink sink)
    {
        this.sink = sink;
    }

    public void write(char[] chars, int offset, int count) throws Exception
    {
        if (count > 0)
        {
            sink.write(chars, offset, count);
        }
    }
}
