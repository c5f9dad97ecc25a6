/*
 * Wraps a ParserEngine that reports its events to this object, and forwards each event, progress
 * report and message to an optional ParserEventHandler. process(value) runs the engine over the
 * text; with no handler set, the events are dropped.
 */
package ZenlaRo;

public class CallbackForwarder implements ParserEventListener
    {

        private ParserEngine chunkParserProcessor = null;
        private ParserEventHandler callback = null;

        public CallbackForwarder()
        {
            this(null);
        }
        public CallbackForwarder(ParserEventHandler callback)
        {
            this(callback, null);

        }
        /**
         * Without chunkParsers, the engine gets this object as its second argument too. A
         * ParserException during setup is ignored, and events are turned back on after the setup
         * calls.
         */
        public CallbackForwarder(ParserEventHandler callback, Object chunkParsers)
        {
            this.callback = callback;
            try
            {
                chunkParserProcessor = new ParserEngine(this, chunkParsers == null ? this : chunkParsers);
                chunkParserProcessor.suppressEvents = true;
                chunkParserProcessor.setDebug(false);
                chunkParserProcessor.setStrict(false);
            }
            catch (ParserException tex)
            {
            }
            chunkParserProcessor.suppressEvents = false;
        }
        /**
         * A checked ParserException is rethrown unchecked as ParserRuntimeException.
         */
        public String process(String value)
        {
            try
            {
                return chunkParserProcessor.process(value);
            }
            catch (ParserException tex)
            {
                throw new ParserRuntimeException(tex);
            }
        }
        @Override
        public void onEvent(final int line, String chunk)
        {
            if (callback != null)
            {
                callback.onEvent(line, chunk);
            }
        }
        @Override
        public void onProgress(final long offset, final int line, final int percent, final boolean[] passValue)
        {
            if (callback != null)
            {
                callback.onProgress(offset, line, percent, passValue);
            }
        }
        @Override
        public void onMessage(String value)
        {
            if (callback != null)
            {
                callback.onMessage(value);
            }
        }
    }
