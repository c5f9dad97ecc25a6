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
        public CallbackForwarder(ParserEventHandler callback, Object __chunkParsers)
        {
            this.callback = callback;
            try
            {
                // When no chunk parser object is given, this forwarder is passed in its place.
                chunkParserProcessor = new ParserEngine(this, __chunkParsers == null ? this : __chunkParsers);
                // Events are suppressed during setup and turned back on below, so later processing
                // raises them.
                chunkParserProcessor.suppressEvents = true;
                chunkParserProcessor.setDebug(false);
                chunkParserProcessor.setStrict(false);
            }
            catch (ParserException tex)
            {
            }
            chunkParserProcessor.suppressEvents = false;
        }
        public String process(String value)
        {
            try
            {
                return chunkParserProcessor.process(value);
            }
            catch (ParserException tex)
            {
                // The checked ParserException is wrapped unchecked so process needs no throws
                // clause.
                throw new ParserRuntimeException(tex);
            }
        }
        @Override
        public void onEvent(final int ch, String v)
        {
            // Without a callback, events, progress and messages are dropped.
            if (callback != null)
            {
                callback.onEvent(ch, v);
            }
        }
        @Override
        public void onProgress(final long offset, final int who, final int before, final boolean[] pass_value)
        {
            if (callback != null)
            {
                callback.onProgress(offset, who, before, pass_value);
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
