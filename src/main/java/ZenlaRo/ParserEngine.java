package ZenlaRo;

/**
 * Processes a text line by line: each line goes as an event to the chunk parser (when it is a
 * ParserEventHandler, else to the listener), progress and debug messages go to the listener.
 */
public class ParserEngine {

    /** While true no events are raised. */
    public boolean suppressEvents;

    private final ParserEventListener listener;
    private final Object chunkParsers;
    private boolean debug;
    private boolean strict;

    public ParserEngine(ParserEventListener listener, Object chunkParsers) throws ParserException {
        if (listener == null) {
            throw new ParserException("A parser engine needs a listener.");
        }
        this.listener = listener;
        this.chunkParsers = chunkParsers;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * Raises one event per line and returns the text processed; a listener that clears
     * passValue[0] in onProgress stops it there. Strict mode refuses a null text and control
     * characters other than tab, CR and LF.
     */
    public String process(String value) throws ParserException {
        if (value == null) {
            if (strict) {
                throw new ParserException("There is no text to process.");
            }
            return "";
        }
        ParserEventHandler chunkHandler = chunkParsers instanceof ParserEventHandler
                ? (ParserEventHandler) chunkParsers : listener;
        int length = value.length();
        int offset = 0;
        int line = 0;
        while (offset < length) {
            int end = value.indexOf('\n', offset);
            end = end < 0 ? length : end + 1;
            String chunk = value.substring(offset, end);
            if (strict) {
                for (int i = 0; i < chunk.length(); i++) {
                    char c = chunk.charAt(i);
                    if (c < 0x20 && c != '\t' && c != '\r' && c != '\n') {
                        throw new ParserException("Control character " + (int) c + " at offset " + (offset + i) + ".");
                    }
                }
            }
            if (!suppressEvents) {
                boolean[] pass = { true };
                listener.onProgress(offset, line, (int) (100L * offset / length), pass);
                if (!pass[0]) {
                    return value.substring(0, offset);
                }
                if (debug) {
                    listener.onMessage("line " + line + " at offset " + offset + ", " + chunk.length() + " chars");
                }
                chunkHandler.onEvent(line, chunk);
            }
            offset = end;
            line++;
        }
        return value;
    }
}
