package ZenlaRo;

/**
 * Receives the characters a CharDecoder decodes.
 */
public interface CharListener
{
    void onChars(char[] chars, int offset, int count) throws Exception;
}
