/*
 * RegionArea holds one row linking an area entity to a region entity, each identified by an id
 * plus a type. regionEntityId is the only key column. switchTypes exchanges the two type values
 * and leaves both ids in place.
 */
package org.fenrenex.trailblazer.region;

import org.fenrenex.database.Column;
import org.fenrenex.database.Table;

/**
 * Describes which regions cover which area.
 */
@Table(version = 1)
public class RegionArea {

    private Integer id;

    private int areaEntityType;
    private long areaEntityId;

    @Column(key = true)
    private long regionEntityId;
    private int regionEntityType;

    public RegionArea() {
    }

    /**
     * Parameters run area id, area type, region id, region type, each id before its type.
     */
    public RegionArea(final long areaEntityId,
                      int areaEntityType,
                      long regionEntityId,
                      final int regionEntityType) {
        this.areaEntityType = areaEntityType;
        this.areaEntityId = areaEntityId;
        this.regionEntityId = regionEntityId;
        this.regionEntityType = regionEntityType;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public long getAreaEntityId() {
        return areaEntityId;
    }

    public int getAreaEntityType() {
        return areaEntityType;
    }

    public EntityId getAreaRegionId() {
        return new EntityId(areaEntityId, areaEntityType);
    }

    public long getRegionEntityId() {
        return regionEntityId;
    }

    public int getRegionEntityType() {
        return regionEntityType;
    }

    @Override
    public String toString() {
        return "RegionArea[" +
                "id=" + id +
                ", areaEntityId=" + areaEntityId +
                ", areaEntityType=" + areaEntityType +
                ", regionEntityId=" + regionEntityId +
                ", regionEntityType=" + regionEntityType +
                ']';
    }

    /**
     * Only the types move: area (5, type 2) with region (9, type 4) becomes area (5, type 4) with
     * region (9, type 2).
     */
    public void switchTypes() {
        final int tmp = areaEntityType;
        areaEntityType = regionEntityType;
        regionEntityType = tmp;
    }
}
