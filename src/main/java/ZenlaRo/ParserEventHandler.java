package ZenlaRo;

/**
 * Receives what the parser engine reports while it processes a text.
 */
public interface ParserEventHandler {

    /** One piece of the text: its number and its content. */
    void onEvent(int line, String chunk);

    /**
     * Progress before each line: the offset reached, the number of the line, the percentage done
     * before it; setting passValue[0] to false stops the processing there.
     */
    void onProgress(long offset, int line, int percent, boolean[] passValue);

    void onMessage(String value);
}
