/*
 * Computes a 64-bit CRC over bytes with one table lookup per byte. A static 256-entry table is
 * built once from the reflected polynomial. value holds the running checksum, starting at 0 and
 * set back to 0 by reset. Every update variant feeds bytes through updateByte.
 */
package org.fenrenex.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.Checksum;

/** Provides a CRC64 checksum. */
public class CRC64 implements Checksum {
   /** 0xD800000000000000 is the reverse of 0x1B, the x^64 coeefficients are implied. */
   private static final long POLY64REV = 0xd800000000000000L;

   private static final long[] LOOKUPTABLE = createLookupTable();

   private static final Charset CHARSET = StandardCharsets.UTF_8;

   private long value;

   /**
    * Each entry i is the register after shifting byte i through eight rounds, one per bit: a set
    * low bit shifts and XORs the polynomial, a clear one only shifts. Entry 0 stays 0.
    */
   private static long[] createLookupTable() {
      final long[] lookup = new long[256];
      
      for (int i = 0; i < 256; ++i) {
         long v = i;
         
         for (int j = 0; j < Byte.SIZE; ++j) {
            if ((v & 1) == 1) {
               v = (v >>> 1) ^ POLY64REV;
            } else {
               v >>>= 1;
            }
         }
         
         lookup[i] = v;
      }

      return lookup;
   }

   @Override
   public void reset() {
      value = 0L;
   }

   @Override
   public void update(byte[] buf, int off, int len) {
      // Reads buf[off] through buf[off + len - 1]; len 0 leaves value unchanged.
      for (int i = 0; i < len; i++)
         this.update(buf[off + i]);
   }

   public void updateByte(byte b) {
      // The input byte XORed with the low byte of value picks the entry; & 0xff maps negative
      // bytes into 0..255.
      value = (value >>> Byte.SIZE) ^ LOOKUPTABLE[((int) (b ^ value)) & 0xff];
   }
   
   @Override
   public void update(int b) {
      // Keeps only the low 8 bits, so update(0x1234) feeds 0x34.
      this.updateByte((byte) b);
   }

   @Override
   public long getValue() {
      return value;
   }

   /**
    * Feeds the low byte first: 0x11223344 feeds 0x44, 0x33, 0x22 and then 0x11.
    */
   public void updateInt(int v) {
      this.update(v);
      this.update(v >> Byte.SIZE);
      this.update(v >> (Byte.SIZE * 2));
      this.update(v >> (Byte.SIZE * 3));
   }

   public void updateString(String s) {
      // Encoding as UTF-8 means a non-ASCII character can add more than one byte.
      final byte[] bytes = s.getBytes(CHARSET);

      for (byte b : bytes) {
         this.update(b);
      }
   }

}
