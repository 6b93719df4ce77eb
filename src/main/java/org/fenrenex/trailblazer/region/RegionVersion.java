/*
 * Pairs a region id with a checksum so a stored region's version can be compared, hashed, written
 * to a stream or passed around as text. parse reads the text form made of the id, a dash and the
 * checksum, and toString writes that same shape.
 */
package org.fenrenex.trailblazer.region;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RegionVersion {

    private EntityId regionId;

    private long checksum;

    /**
     * Splits at the first dash: text before it goes to EntityId.parse and text after it must parse
     * as a long. A missing dash, or a dash at position 0, throws IllegalArgumentException.
     */
    public static RegionVersion parse(String spec) {
        int split = spec.indexOf('-');
        if (split <= 0) {
            throw new IllegalArgumentException(spec);
        }
        EntityId regionId = EntityId.parse(spec.substring(0, split));
        long checksum = Long.parseLong(spec.substring(split + 1));
        return new RegionVersion(regionId, checksum);
    }

    /**
     * Captures the region's current id and checksum.
     */
    public RegionVersion(Region region) {
        this.regionId = region.getRegionId();
        this.checksum = region.getChecksum();
    }

    /**
     * Leaves both fields empty; read must run before use.
     */
    public RegionVersion() {
    }

    private RegionVersion(EntityId regionId, long checksum) {
        this.regionId = regionId;
        this.checksum = checksum;
    }

    public EntityId getRegionId() {
        return regionId;
    }

    public long getChecksum() {
        return checksum;
    }

    /**
     * Layout is the EntityId's own encoding followed by the checksum as a long, which read
     * consumes in the same order.
     */
    public void write(DataOutput dataOutput) throws IOException {
        regionId.write(dataOutput);
        dataOutput.writeLong(checksum);
    }

    public void read(DataInput dataInput) throws IOException {
        regionId = new EntityId();
        regionId.read(dataInput);
        checksum = dataInput.readLong();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RegionVersion that = (RegionVersion) o;

        return checksum == that.checksum && regionId.equals(that.regionId);
    }

    @Override
    public int hashCode() {
        int result = regionId.hashCode();
        result = result + (int) (checksum * 31L);
        return result;
    }

    @Override
    public String toString() {
        return regionId + "-" + checksum;
    }

}
