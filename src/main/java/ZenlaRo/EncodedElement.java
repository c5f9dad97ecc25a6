package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A DER element: tag, length, content. Single-byte tags, definite lengths. The base keeps the content
 * bytes as they are; subclasses read and write structured content.
 */
public abstract class EncodedElement {

   protected int tag;
   /** Whether the element is (to be) in the encoding; optional elements may be absent. */
   public boolean present = true;
   /** Set by decode when the element was read completely. */
   public boolean decoded;
   /** The content bytes of a decoded element, or the content to encode. */
   protected byte[] content;
   private int contentEnd;

   public void setTag(int tag) {
      this.tag = tag;
   }

   public boolean isPresent() {
      return present;
   }

   public void setPresent(boolean present) {
      this.present = present;
   }

   /** Writes the element's tag, length and content. */
   public void encode(EncodingBuffer out) throws EncodingException {
      out.write(encodeTlv(tag, encodeContent()));
   }

   protected byte[] encodeContent() throws EncodingException {
      if (content == null) {
         throw new EncodingException("Element with tag " + tag + " has no value to encode.");
      }
      return content;
   }

   /**
    * Reads the element at offset. On success decoded is true and the offset after the element is
    * returned; otherwise decoded is false and offset is returned.
    */
   public int decode(byte[] data, int offset) {
      decoded = false;
      if (readTag(data, offset) != tag || offset + 1 >= data.length) {
         return offset;
      }
      int p = offset + 1;
      int first = data[p++] & 0xFF;
      long length = first;
      if (first >= 0x80) {
         int n = first & 0x7F;
         if (n == 0 || n > 4 || p + n > data.length) {
            return offset;
         }
         length = 0;
         for (int i = 0; i < n; i++) {
            length = (length << 8) | (data[p++] & 0xFF);
         }
      }
      if (p + length > data.length) {
         return offset;
      }
      contentEnd = (int) (p + length);
      int reached = decodeContent(data, p);
      // Content read up to the element's end counts as decoded, however decodeContent returned.
      decoded = decoded || reached == contentEnd;
      if (decoded) {
         present = true;
         return reached;
      }
      return offset;
   }

   /** Reads the content from offset to the element's end; ends with finishDecode. */
   protected int decodeContent(byte[] data, int offset) {
      content = Arrays.copyOfRange(data, offset, contentEnd);
      return finishDecode(data, contentEnd);
   }

   /** Marks the element decoded when its content was read up to its end exactly. */
   protected int finishDecode(byte[] data, int offset) {
      decoded = offset == contentEnd;
      return offset;
   }

   /** The end offset of the content being decoded. */
   protected int getContentEnd() {
      return contentEnd;
   }

   /** The tag at offset, or -1 past the end. */
   protected static int readTag(byte[] data, int offset) {
      return offset >= 0 && offset < data.length ? data[offset] & 0xFF : -1;
   }

   static byte[] encodeTlv(int tag, byte[] content) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
      out.write(tag);
      int length = content.length;
      if (length < 0x80) {
         out.write(length);
      } else {
         int n = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
         out.write(0x80 | n);
         for (int i = n - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
         }
      }
      out.write(content, 0, length);
      return out.toByteArray();
   }
}
