/*
 * Orders regions by the area of their bounding box, smallest or largest first depending on the
 * flag passed in.
 */
package org.fenrenex.trailblazer.region;

import java.util.Comparator;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

public class RegionSizeComparator implements Comparator<Region> {

   @SuppressWarnings("unused")
   private static final G4ALogger LOG = G4ALogger.getLogger(RegionSizeComparator.class, LogLevel.INFO);

   private boolean ascending;
   
   public RegionSizeComparator(boolean ascending) {
      this.ascending = ascending;
   }
   
   @Override
   public int compare(Region r1, Region r2) {
      // The widening to long before multiplying keeps a product of two large int sides from
      // overflowing.
      long s1 = (long) r1.getBoxWidth() * (long) r1.getBoxHeight();
      long s2 = (long) r2.getBoxWidth() * (long) r2.getBoxHeight();
      return ascending ? Long.signum(s1 - s2) : Long.signum(s2 - s1);
   }
}
