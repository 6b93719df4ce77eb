/*
 * Parses a dotted string of decimal numbers into an int array and orders versions part by part as
 * numbers, reading missing trailing parts as zero. equals goes through compareTo, so 1.1 and 1.1.0
 * count as equal.
 */
package org.fenrenex.util;

import java.text.ParseException;
import java.util.Arrays;

/** A dotted numeric version such as 1.1.6, compared part by part (1.1.10 is above 1.1.6). */
public class SoftwareVersion implements Comparable<SoftwareVersion> {

   private final int[] parts;

   public SoftwareVersion(String version) throws ParseException {
      // The limit of -1 keeps trailing empty strings, so "1." or "1..2" yields an empty part that
      // fails the pattern below instead of being dropped.
      String[] texts = version.split("\\.", -1);
      parts = new int[texts.length];
      for (int i = 0; i < texts.length; i++) {
         // At most nine digits keeps each part below Integer.MAX_VALUE, so parseInt cannot
         // overflow. Signs, spaces and empty parts are refused, and the error offset is the index
         // of the part, not a character position.
         if (!texts[i].matches("[0-9]{1,9}")) {
            throw new ParseException("bad software version: " + version, i);
         }
         parts[i] = Integer.parseInt(texts[i]);
      }
   }

   @Override
   public int compareTo(SoftwareVersion other) {
      // a missing part counts as 0, so 1.1 equals 1.1.0
      for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
         int a = i < parts.length ? parts[i] : 0;
         int b = i < other.parts.length ? other.parts[i] : 0;
         if (a != b) {
            return Integer.compare(a, b);
         }
      }
      return 0;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (int part : parts) {
         // The dot is skipped only while the builder is empty, which is before the first part.
         // Parts print as ints, so "01.2" comes back as "1.2".
         sb.append(sb.length() == 0 ? "" : ".").append(part);
      }
      return sb.toString();
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SoftwareVersion && compareTo((SoftwareVersion) o) == 0;
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(parts);
   }
}
