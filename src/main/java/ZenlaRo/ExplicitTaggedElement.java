/*
 * Wraps one inner element in an explicit tag: on encoding the inner element's whole tag, length
 * and content become this element's content, and on decoding it is read in place of raw bytes.
 */
package ZenlaRo;

/**
 * A context-specific explicit tag around one inner element.
 */
public class ExplicitTaggedElement extends EncodedElement {

   public EncodedElement value;

   public ExplicitTaggedElement(int tag) {
      this.tag = tag;
   }

   @Override
   protected byte[] encodeContent() throws EncodingException {
      if (value == null) {
         throw new EncodingException("Tagged element " + tag + " has no inner element.");
      }
      EncodingBuffer inner = new EncodingBuffer();
      value.encode(inner);
      return inner.toByteArray();
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      // Without an inner element the content is copied as raw bytes by the base class.
      if (value == null) {
         return super.decodeContent(data, offset);
      }
      int reached = value.decode(data, offset);
      // Decoding ends at the inner element's end, so finishDecode marks this element decoded only
      // when that is exactly the tag's content end.
      if (!value.decoded) {
         return offset;
      }
      return finishDecode(data, reached);
   }
}
