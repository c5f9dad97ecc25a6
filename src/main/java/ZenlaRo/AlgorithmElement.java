package ZenlaRo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An AlgorithmIdentifier: SEQUENCE { OBJECT IDENTIFIER, parameters (any element) OPTIONAL }.
 */
public class AlgorithmElement extends EncodedElement {

   private static final int OID_TAG = 6;

   private String algorithm;
   /** The whole encoded parameters element, or null when absent. */
   private byte[] parameters;

   public AlgorithmElement() {
      this.tag = 48;
   }

   @Override
   protected byte[] encodeContent() throws EncodingException {
      if (algorithm == null) {
         throw new EncodingException("The algorithm identifier has no algorithm.");
      }
      EncodingBuffer out = new EncodingBuffer();
      out.write(encodeTlv(OID_TAG, encodeOid(algorithm)));
      if (parameters != null) {
         out.write(parameters);
      }
      return out.toByteArray();
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      int end = getContentEnd();
      if (readTag(data, offset) != OID_TAG || offset + 1 >= end) {
         return offset;
      }
      int length = data[offset + 1] & 0xFF;
      int start = offset + 2;
      if (length >= 0x80 || start + length > end || length == 0) {
         return offset;
      }
      algorithm = decodeOid(data, start, start + length);
      parameters = start + length < end ? Arrays.copyOfRange(data, start + length, end) : null;
      content = Arrays.copyOfRange(data, offset, end);
      return finishDecode(data, end);
   }

   static byte[] encodeOid(String oid) throws EncodingException {
      String[] parts = oid.split("\\.");
      if (parts.length < 2) {
         throw new EncodingException("Not an object identifier: " + oid);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         writeBase128(out, new BigInteger(parts[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(parts[1])));
         for (int i = 2; i < parts.length; i++) {
            writeBase128(out, new BigInteger(parts[i]));
         }
      } catch (NumberFormatException e) {
         throw new EncodingException("Not an object identifier: " + oid);
      }
      return out.toByteArray();
   }

   private static void writeBase128(ByteArrayOutputStream out, BigInteger value) {
      int groups = Math.max(1, (value.bitLength() + 6) / 7);
      for (int i = groups - 1; i >= 0; i--) {
         int bits = value.shiftRight(7 * i).intValue() & 0x7F;
         out.write(i > 0 ? bits | 0x80 : bits);
      }
   }

   static String decodeOid(byte[] data, int start, int end) {
      StringBuilder s = new StringBuilder();
      BigInteger value = BigInteger.ZERO;
      boolean first = true;
      for (int i = start; i < end; i++) {
         value = value.shiftLeft(7).or(BigInteger.valueOf(data[i] & 0x7F));
         if ((data[i] & 0x80) == 0) {
            if (first) {
               int arc = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : value.intValue() / 40;
               s.append(arc).append('.').append(value.subtract(BigInteger.valueOf(40L * arc)));
               first = false;
            } else {
               s.append('.').append(value);
            }
            value = BigInteger.ZERO;
         }
      }
      return s.toString();
   }
}
