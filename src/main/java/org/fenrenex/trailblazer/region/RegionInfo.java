/*
 * Holds per-tier sector counts for one region and recomputes them from the region's land and water
 * visibility maps, the world map and the accessibility map. Each of the four arrays has one slot
 * per tier; updateSectorCounts fills every tier, and read and write move the same fields through a
 * fixed binary layout. Instances built with the no-argument constructor carry no arrays until read
 * has run.
 */
package org.fenrenex.trailblazer.region;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.trailblazer.worldmap.AccessibilityMap;
import org.fenrenex.trailblazer.worldmap.WorldMap;

public class RegionInfo {

   private EntityId regionId;

   /**
    * Length of each of the four per-tier arrays; tier arguments to the getters and setters must
    * lie in 0..tierCount-1 or the array access throws.
    */
   private int tierCount;

   /**
    * After updateSectorCounts, counts land cells that are discovered plus land cells that are
    * reachable, not water and undiscovered, so it is never below discoveredSectors for the same
    * tier.
    */
   private int[] viableSectors;

   private int[] discoveredSectors;

   private int[] inaccessibleSectors;

   private int[] waterSectors;

   /**
    * All four arrays start zero-filled with one slot per tier.
    */
   public RegionInfo(EntityId regionId, int tierCount) {
      this.regionId = regionId;
      this.tierCount = tierCount;
      this.viableSectors = new int[tierCount];
      this.discoveredSectors = new int[tierCount];
      this.inaccessibleSectors = new int[tierCount];
      this.waterSectors = new int[tierCount];
   }

   /**
    * Leaves the id and arrays null; read must run before any getter, setter, write, equals or
    * hashCode.
    */
   public RegionInfo() {
   }

   public EntityId getRegionId() {
      return regionId;
   }

   public int getTierCount() {
      return tierCount;
   }

   public int getViableSectors(int tier) {
      return viableSectors[tier];
   }

   public void setViableSectors(int tier, int value) {
      viableSectors[tier] = value;
   }

   public int getDiscoveredSectors(int tier) {
      return discoveredSectors[tier];
   }

   public void setDiscoveredSectors(int tier, int value) {
      discoveredSectors[tier] = value;
   }

   public int getWaterSectors(int tier) {
      return waterSectors[tier];
   }

   public void setWaterSectors(int tier, int value) {
      waterSectors[tier] = value;
   }

   public int getInaccessibleSectors(int tier) {
      return inaccessibleSectors[tier];
   }

   public void setInaccessibleSectors(int tier, int value) {
      inaccessibleSectors[tier] = value;
   }

   /**
    * Recomputes every tier from 0 to tierCount-1, so regionVisibilityMaps must have at least
    * tierCount tiers; an IOException from the maps is rethrown unchecked.
    */
   public void updateSectorCounts(WorldMap tileMap, AccessibilityMap accessibilityMap,
         RegionVisibilityMaps regionVisibilityMaps) {
      try {
         for (int tier = 0; tier < tierCount; ++tier) {
            VisibilityMap landMap = regionVisibilityMaps.getLandMap(tier);
            VisibilityMap waterMap = regionVisibilityMaps.getWaterMap(tier);
            updateSectorCounts(tileMap, accessibilityMap, tier, landMap, waterMap);
         }
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   private void updateSectorCounts(WorldMap worldMap, AccessibilityMap accessibilityMap, int tier, VisibilityMap landMap,
         VisibilityMap waterMap) throws IOException {
      int step = landMap.getResolution();
      int x0 = landMap.getX();
      int y0 = landMap.getY();
      int width = landMap.getWidth();
      int height = landMap.getHeight();
      int x, y;
      // Zeroing first lets the loop below count from scratch, so repeated calls replace rather
      // than add to earlier totals.
      viableSectors[tier] = 0;
      inaccessibleSectors[tier] = 0;
      waterSectors[tier] = 0;
      discoveredSectors[tier] = 0;
      // Walks the map one cell at a time, stepping by its resolution in world units, with x and y
      // the cell's world coordinates.
      for (int dy = 0; dy < height; dy += step) {
         y = y0 + dy;
         for (int dx = 0; dx < width; dx += step) {
            x = x0 + dx;
            // Only land cells count, and each lands in one branch in this order: discovered,
            // inaccessible, water, plain viable. With three land cells, one visible, one with
            // accessibility 0 and one neither visible nor water, the result is viable 2,
            // discovered 1, inaccessible 1, water 0.
            if (landMap.getVisibility(x, y) == 1) {
               if (worldMap.isVisible(x, y, step)) {
                  ++viableSectors[tier];
                  ++discoveredSectors[tier];
               } else if (accessibilityMap.getAccessibility(x, y, step) == 0) {
                  ++inaccessibleSectors[tier];
               } else if (waterMap.getVisibility(x, y) == 1) {
                  ++waterSectors[tier];
               } else {
                  ++viableSectors[tier];
               }
            }
         }
      }
   }

   /**
    * Layout: entity id as a long, entity type as a byte, tier count as a byte, then tierCount ints
    * each for viable, discovered, inaccessible and water, in that order.
    */
   public void read(DataInput dataInput) throws IOException {
      long entityId = dataInput.readLong();
      byte entityType = dataInput.readByte();
      regionId = new EntityId(entityId, entityType);
      // The tier count travels as a signed byte, so only counts from 0 to 127 come back unchanged.
      tierCount = dataInput.readByte();
      viableSectors = readIntArray(dataInput, tierCount);
      discoveredSectors = readIntArray(dataInput, tierCount);
      inaccessibleSectors = readIntArray(dataInput, tierCount);
      waterSectors = readIntArray(dataInput, tierCount);
   }

   private int[] readIntArray(DataInput dataInput, int size) throws IOException {
      int[] array = new int[size];
      for (int i = 0; i < size; ++i) {
         array[i] = dataInput.readInt();
      }
      return array;
   }


   /**
    * Mirrors read field for field; each array is written by its own length, which equals tierCount
    * for arrays made by either constructor or by read.
    */
   public void write(DataOutput dataOutput) throws IOException {
      dataOutput.writeLong(regionId.getEntityId());
      dataOutput.writeByte(regionId.getEntityType());
      dataOutput.writeByte(tierCount);
      writeIntArray(dataOutput, viableSectors);
      writeIntArray(dataOutput, discoveredSectors);
      writeIntArray(dataOutput, inaccessibleSectors);
      writeIntArray(dataOutput, waterSectors);
   }

   private void writeIntArray(DataOutput dataOutput, int[] array) throws IOException {
      for (int i = 0; i < array.length; ++i) {
         dataOutput.writeInt(array[i]);
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;
      RegionInfo that = (RegionInfo) o;
      return tierCount == that.tierCount && regionId.equals(that.regionId)
            && Arrays.equals(viableSectors, that.viableSectors)
            && Arrays.equals(discoveredSectors, that.discoveredSectors)
            && Arrays.equals(inaccessibleSectors, that.inaccessibleSectors)
            && Arrays.equals(waterSectors, that.waterSectors);
   }

   @Override
   public int hashCode() {
      int result = tierCount;
      result = 31 * result + regionId.hashCode();
      result = 31 * result + Arrays.hashCode(viableSectors);
      result = 31 * result + Arrays.hashCode(discoveredSectors);
      result = 31 * result + Arrays.hashCode(inaccessibleSectors);
      result = 31 * result + Arrays.hashCode(waterSectors);
      return result;
   }
}
