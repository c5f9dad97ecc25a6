/*
 * Callers feed byte blocks through write and end with flush. Bytes left undecoded are carried in
 * pending from one write to the next. Each decode pass drains the shared chars buffer into the
 * listener when it fills and when the pass ends.
 */
package ZenlaRo;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes that arrive in blocks into characters and hands them to a CharListener. A
 * character split between two blocks is kept until its last byte arrives. Invalid input is an
 * error, or is replaced by the replacement text when one is given.
 */
public class CharDecoder
{
    private final CharsetDecoder decoder;
    private final CharListener listener;
    private final CharBuffer chars;
    /**
     * Bytes of a character not yet complete, left over from the previous write; empty at start and
     * after flush.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);

    public CharDecoder(String charset, CharListener listener)
    {
        this(4096, charset, null, listener);
    }

    public CharDecoder(int bufferSize, String charset, String replacement, CharListener listener)
    {
        this.decoder = Charset.forName(charset).newDecoder();
        if (replacement == null)
        {
            decoder.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        }
        else
        {
            decoder.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
                .replaceWith(replacement);
        }
        this.listener = listener;
        this.chars = CharBuffer.allocate(Math.max(bufferSize, 16));
    }

    public void write(byte[] data, int offset, int count) throws SnowflakeException
    {
        // Joins the leftover bytes with the new block: for a 3-byte UTF-8 character split 2 and 1,
        // the second write decodes one 3-byte buffer that holds it whole.
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + count);
        in.put(pending).put(data, offset, count).flip();
        decode(in, false);
        // After a decode without end of input, the bytes still remaining in in are the incomplete
        // tail, kept for the next write.
        pending = in;
    }

    /** Decodes what is left; an incomplete character at the end is an error (or replaced). */
    public void flush() throws SnowflakeException
    {
        decode(pending, true);
        // Lets the decoder write out any final characters it still holds; reset then readies it
        // for a new stream.
        check(decoder.flush(chars));
        emit();
        pending = ByteBuffer.allocate(0);
        decoder.reset();
    }

    private void decode(ByteBuffer in, boolean endOfInput) throws SnowflakeException
    {
        while (true)
        {
            CoderResult r = decoder.decode(in, chars, endOfInput);
            // Overflow means chars is full, so its content is handed on and decoding of the same
            // input goes on.
            if (r.isOverflow())
            {
                emit();
                continue;
            }
            // With REPORT, malformed or unmappable input comes back as an error result, which
            // check turns into a SnowflakeException.
            check(r);
            emit();
            return;
        }
    }

    private void check(CoderResult r) throws SnowflakeException
    {
        if (r.isError())
        {
            try
            {
                r.throwException();
            }
            catch (CharacterCodingException e)
            {
                throw new SnowflakeException("CoreException", "Invalid " + decoder.charset().name() + " data in the response: " + StringHelper.errorMessage(e), e);
            }
        }
    }

    private void emit() throws SnowflakeException
    {
        chars.flip();
        try
        {
            if (chars.hasRemaining())
            {
                listener.onChars(chars.array(), chars.position(), chars.remaining());
            }
        }
        catch (SnowflakeException e)
        {
            // A SnowflakeException from the listener passes through unchanged; any other exception
            // is wrapped in one.
            throw e;
        }
        catch (Exception e)
        {
            throw new SnowflakeException("CoreException", StringHelper.errorMessage(e), e);
        }
        finally
        {
            // Clearing runs even when the listener throws, so chars is left empty and writable for
            // the next pass.
            chars.clear();
        }
    }
}
