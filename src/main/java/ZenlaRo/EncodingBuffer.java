package ZenlaRo;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER encoded bytes. With an outer tag set, toByteArray wraps all of them in one element
 * of that tag.
 */
public class EncodingBuffer {

   private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   private int outerTag = -1;

   public void write(byte[] data) {
      bytes.write(data, 0, data.length);
   }

   public void setOuterTag(int tag) {
      this.outerTag = tag;
   }

   public byte[] toByteArray() {
      byte[] content = bytes.toByteArray();
      return outerTag < 0 ? content : EncodedElement.encodeTlv(outerTag, content);
   }
}
