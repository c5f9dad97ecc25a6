/*
 * Holds a DER INTEGER (tag 2) as a BigInteger, encoding it as two's-complement bytes and decoding
 * it from its content bytes.
 */
package ZenlaRo;

import java.math.BigInteger;

/**
 * A DER INTEGER.
 */
public class IntegerElement extends EncodedElement {

   private BigInteger value = BigInteger.ZERO;

   public IntegerElement() {
      this.tag = 2;
   }

   @Override
   protected byte[] encodeContent() {
      // toByteArray gives minimal big-endian two's complement: 128 encodes as 00 80.
      return value.toByteArray();
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      int end = getContentEnd();
      if (end <= offset) {
         return offset;
      }
      byte[] bytes = java.util.Arrays.copyOfRange(data, offset, end);
      value = new BigInteger(bytes);
      content = bytes;
      return finishDecode(data, end);
   }
}
