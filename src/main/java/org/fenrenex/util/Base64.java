/*
 * Encodes three bytes at a time into 6-bit characters of ALPHABET, emitting only as many
 * characters as the last group's bytes need. Decoding reverses this by adding 6 bits per character
 * to an accumulator and taking out whole bytes.
 */
package org.fenrenex.util;

import java.io.ByteArrayOutputStream;

/** URL-safe Base64 without padding; plain Java, so it runs on every Android version and on a JVM. */
public final class Base64 {

   private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

   private Base64() {
   }

   public static String encodeUrl(byte[] data) {
      // (len*4+2)/3 is the exact unpadded length, e.g. 1 byte gives 2 characters and 3 bytes give
      // 4.
      StringBuilder sb = new StringBuilder((data.length * 4 + 2) / 3);
      for (int i = 0; i < data.length; i += 3) {
         int n = Math.min(3, data.length - i);
         int bits = (data[i] & 0xff) << 16;
         if (n > 1) bits |= (data[i + 1] & 0xff) << 8;
         if (n > 2) bits |= data[i + 2] & 0xff;
         // A group of n bytes yields n+1 characters; for n=1 the shifts 18 and 12 take the top 12
         // bits, and the missing low bytes count as zero.
         for (int j = 0; j <= n; j++) {
            sb.append(ALPHABET.charAt((bits >> (18 - 6 * j)) & 0x3f));
         }
      }
      return sb.toString();
   }

   /** Decodes what encodeUrl gives; trailing padding is ignored. */
   public static byte[] decode(String data) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(data.length() * 3 / 4);
      int bits = 0;
      int count = 0;
      for (int i = 0; i < data.length() && data.charAt(i) != '='; i++) {
         int value = ALPHABET.indexOf(data.charAt(i));
         if (value < 0) {
            throw new IllegalArgumentException("not Base64: " + data.charAt(i));
         }
         bits = (bits << 6) | value;
         count += 6;
         if (count >= 8) {
            count -= 8;
            // write keeps only the low 8 bits, so older bits still in the accumulator drop out;
            // the 2 or 4 bits left at the end are discarded.
            out.write(bits >> count);
         }
      }
      return out.toByteArray();
   }
}
