package ZenlaRo;

/**
 * Receives decoded response text in blocks (BaseStatement.fetchStream).
 */
public interface CharSink
{
    void write(char[] chars, int offset, int count) throws Exception;
}
