/*
 * Encodes and decodes a certificate validity period as two time values, notBefore then notAfter.
 * encodeContent picks UTCTime for years 1950 to 2049 and GeneralizedTime for any other year.
 * decodeContent reads both times back in the same order and sets the two dates only when both
 * parse. Every time is formatted and parsed in UTC to the second, so any milliseconds of a Date
 * are lost in a round trip.
 */
package ZenlaRo;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A certificate's Validity: SEQUENCE { notBefore Time, notAfter Time }, each a UTCTime (years 1950
 * to 2049) or a GeneralizedTime, in UTC to the second.
 */
public class ValidityElement extends EncodedElement {

   private static final int UTC_TIME = 23;
   private static final int GENERALIZED_TIME = 24;

   private Date notBefore;
   private Date notAfter;

   public ValidityElement() {
      this.tag = 48;
   }

   @Override
   protected byte[] encodeContent() throws EncodingException {
      // A validity with only one date is refused, not written half-filled.
      if (notBefore == null || notAfter == null) {
         throw new EncodingException("The validity needs both dates.");
      }
      EncodingBuffer out = new EncodingBuffer();
      out.write(encodeTime(notBefore));
      out.write(encodeTime(notAfter));
      return out.toByteArray();
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      int end = getContentEnd();
      int p = offset;
      // The dates are held here first, so a failure on the second time leaves both fields
      // unchanged.
      Date[] dates = new Date[2];
      for (int i = 0; i < 2; i++) {
         int t = readTag(data, p);
         // Each time must carry one of the two time tags and have room for its tag and length
         // bytes before the content end.
         if ((t != UTC_TIME && t != GENERALIZED_TIME) || p + 2 > end) {
            return offset;
         }
         int length = data[p + 1] & 0xFF;
         // A length byte of 0x80 or more is not a plain byte count here, so such a time is
         // refused, as is one that runs past the content end.
         if (length >= 0x80 || p + 2 + length > end) {
            return offset;
         }
         dates[i] = decodeTime(t, new String(data, p + 2, length, StandardCharsets.US_ASCII));
         if (dates[i] == null) {
            return offset;
         }
         p += 2 + length;
      }
      notBefore = dates[0];
      notAfter = dates[1];
      // The raw content bytes are kept as read, not re-encoded from the dates.
      content = java.util.Arrays.copyOfRange(data, offset, end);
      return finishDecode(data, p);
   }

   private static byte[] encodeTime(Date date) {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      c.setTime(date);
      int year = c.get(Calendar.YEAR);
      // For example, a date in 2049 gives UTCTime "491231235959Z", while 2050 gives
      // GeneralizedTime "20500101000000Z".
      boolean utc = year >= 1950 && year < 2050;
      String text = format(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'").format(date);
      return encodeTlv(utc ? UTC_TIME : GENERALIZED_TIME, text.getBytes(StandardCharsets.US_ASCII));
   }

   private static Date decodeTime(int type, String text) {
      try {
         if (type == UTC_TIME) {
            if (text.length() != 13) {
               return null;
            }
            // Two-digit years 50 to 99 are 1950 to 1999, 00 to 49 are 2000 to 2049.
            int yy = Integer.parseInt(text.substring(0, 2));
            // For example, "491231235959Z" becomes "20491231235959Z", which is year 2049.
            text = (yy >= 50 ? "19" : "20") + text;
         } else if (text.length() != 15) {
            return null;
         }
         SimpleDateFormat f = format("yyyyMMddHHmmss'Z'");
         // A strict parse turns a value such as month 13 into a ParseException, and so into null,
         // instead of rolling it into the next year.
         f.setLenient(false);
         return f.parse(text);
      } catch (ParseException | NumberFormatException e) {
         return null;
      }
   }

   private static SimpleDateFormat format(String pattern) {
      SimpleDateFormat f = new SimpleDateFormat(pattern);
      // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      return f;
   }
}
