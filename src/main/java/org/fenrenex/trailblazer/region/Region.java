/*
 * Region holds one mapped area: its entity identity and parent, a bounding box with derived right
 * and bottom edges, land and water sample maps, encoded tag bytes and a gzip-packed POI blob. It
 * is persisted through the table annotations and streamed by write and read in a fixed, versioned
 * binary layout. calcChecksum folds most of this content into a CRC32 value, and isCachedVersion
 * compares the stored value against a RegionVersion. Tags and POIs are kept as bytes and decoded
 * lazily into transient caches. Those caches survive until clearCache drops them.
 */
package org.fenrenex.trailblazer.region;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.fenrenex.database.Column;
import org.fenrenex.database.G4AUpdate;
import org.fenrenex.database.G4AUpdates;
import org.fenrenex.database.Table;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.tag.Tagged;
import org.fenrenex.trailblazer.tag.Tags;

@Table(version = 4)
@G4AUpdates({
        // The update entries are keyed by table version: version 3 adds the category column, and
        // version 4 adds the POI columns plus one index per box edge, matching the table version 4
        // declared above.
        @G4AUpdate(version = 3, type = "sql",
                   commands = {"ALTER TABLE `Region` ADD `category` INTEGER NOT NULL DEFAULT -1"}),
        @G4AUpdate(version = 4, type = "sql",
                   commands = {
                           "ALTER TABLE `Region` ADD `poiCount` INTEGER NOT NULL DEFAULT 0",
                           "ALTER TABLE `Region` ADD `poi` BLOB",
                           "CREATE INDEX `Region_boxLeft` ON `Region` (`boxLeft`)",
                           "CREATE INDEX `Region_boxTop` ON `Region` (`boxTop`)",
                           "CREATE INDEX `Region_boxRight` ON `Region` (`boxRight`)",
                           "CREATE INDEX `Region_boxBottom` ON `Region` (`boxBottom`)",
                   })
})
public class Region implements Tagged {

    // write emits this value first, and read rejects any stream whose first short differs, so
    // every change to the field order in write and read needs a new value here.
    private static final int SERIAL_VERSION = 6;

    private static final long WORLD_ENTITY_ID = 1;
    private static final long CENTRAL_AMERICA_ENTITY_ID = 2;

    private static final G4ALogger LOG = G4ALogger.getLogger(Region.class, LogLevel.INFO);

    public static final int MAX_TIERS = 4;
    // With four tiers this gives three display tiers.
    public static final int MAX_DISPLAY_TIERS = MAX_TIERS - 1;

    // Codes stored in the category field; RegionData passes the field to OsmSupport.getPriority.
    public static final int CATEGORY_UNKNOWN = 0;
    public static final int CATEGORY_ADMIN_BOUNDARY = 1;
    public static final int CATEGORY_CIVIL_BOUNDARY = 2;
    public static final int CATEGORY_NEIGHBOURHOOD = 3;
    public static final int CATEGORY_RESIDENTIAL_AREA = 4;
    public static final int CATEGORY_NATIONAL_PARK = 5;
    public static final int CATEGORY_LEISURE_AREA = 6;
    public static final int CATEGORY_TOURISM_AREA = 7;
    public static final int CATEGORY_POSTAL_CODE = 8;


    // Returned by getParentRegionId whenever the parent entity type is 0.
    public static EntityId NO_ID = new EntityId(0, 0);
    public static EntityId WORLD_ID = new EntityId(WORLD_ENTITY_ID, 5);
    public static EntityId AFRICA_ID = new EntityId(36966057, 4);
    public static EntityId ASIA_ID = new EntityId(36966065, 4);
    public static EntityId EUROPE_ID = new EntityId(25871341, 4);
    public static EntityId NORTH_AMERICA_ID = new EntityId(36966063, 4);
    public static EntityId OCEANIA_ID = new EntityId(249399679, 4);
    public static EntityId RUSSIA_ID = new EntityId(60189, 4);
    public static EntityId SOUTH_AMERICA_ID = new EntityId(36966069, 4);

    // All continent ids use entity type 4, while WORLD_ID uses type 5.
    public static EntityId[] CONTINENTS = {
            AFRICA_ID,
            ASIA_ID,
            EUROPE_ID,
            NORTH_AMERICA_ID,
            OCEANIA_ID,
            RUSSIA_ID,
            SOUTH_AMERICA_ID
    };

    public static final String REALM_WORLD = "world";

    // Boxed row id, written as an int by write and restored by read.
    private Integer id;

    private String name;

    private String realm;

    private int category;

    // Starts as the empty string in the id-and-name constructor; write substitutes "" when it is
    // null.
    @Column(key = true)
    private String path;

    private int entityType;

    @Column(key = true)
    private long entityId;

    private int parentEntityType;

    @Column(key = true)
    private long parentEntityId;

    @Column(key = true)
    private int boxLeft;

    @Column(key = true)
    private int boxTop;

    private int boxWidth;

    private int boxHeight;

    // Equals boxLeft + boxWidth only because setBoundingBox and read recompute it; setBoxLeft and
    // setBoxWidth leave it unchanged.
    @Column(key = true)
    private int boxRight;

    @Column(key = true)
    private int boxBottom;

    // Box units per sector: getTierCount and RegionChecker divide width and height by it, so it
    // must be non-zero.
    private int resolution;

    // RegionChecker counts a sector as land when its land map value is above samples / 2.
    private int samples;

    // write stores the length in 16 bits and read reads it back unsigned, so only arrays of up to
    // 65535 bytes round-trip; the same holds for waterMap and tags.
    private byte[] landMap;

    private byte[] waterMap;

    private byte[] tags;

    private int poiCount;

    // Gzip stream holding an int count followed by each Poi's own encoding; setPoiList builds it
    // and getPoiList decodes it.
    private byte[] poi;

    // Neither this nor changed is written by write or covered by the checksum, but equals compares
    // both.
    private long changeSetId;

    private boolean changed;

    /** last time this region has been updated. */
    private long lastUpdate;

    /** checksum. This is currently a CRC32 checksum. */
    private long checksum;

    // Decoded views of poi and tags; they are transient and rebuilt on demand after clearCache.
    private transient List<Poi> poiList;

    private transient Tags tagSet;

    // Hashes name, realm, path, the three maps and the POI blob, then the numeric fields, in a
    // fixed order that must stay stable for stored checksums to keep matching. name, landMap,
    // waterMap and tags must be non-null. Strings are hashed with the platform default charset.
    // Checksum.update(int) feeds only the low eight bits of its argument, so each int field
    // contributes one byte. id, category, changeSetId, changed, lastUpdate and the checksum itself
    // are left out.
    public static long calcChecksum(final Region region) {
        final Checksum checksum = new CRC32();
        updateChecksum(checksum, region.name.getBytes());
        if (region.realm != null) {
            updateChecksum(checksum, region.realm.getBytes());
        }
        if (region.path != null) {
            updateChecksum(checksum, region.path.getBytes());
        }
        updateChecksum(checksum, region.landMap);
        updateChecksum(checksum, region.waterMap);
        updateChecksum(checksum, region.tags);
        if (region.poi != null) {
            updateChecksum(checksum, region.poi);
        }

        checksum.update(region.entityType);
        // A long is fed as its low int and then its high int, and each of those calls again keeps
        // only the low byte.
        checksum.update((int) (region.entityId));
        checksum.update((int) (region.entityId >> 32));
        checksum.update(region.parentEntityType);
        checksum.update((int) (region.parentEntityId));
        checksum.update((int) (region.parentEntityId >> 32));

        checksum.update(region.boxLeft);
        checksum.update(region.boxRight);
        checksum.update(region.boxTop);
        checksum.update(region.boxBottom);
        checksum.update(region.boxWidth);
        checksum.update(region.boxHeight);
        checksum.update(region.resolution);
        checksum.update(region.samples);
        checksum.update(region.poiCount);
        return checksum.getValue();
    }

    // Hashes the whole array; a null array throws NullPointerException, which is why optional
    // arrays are null-checked first.
    private static void updateChecksum(final Checksum checksum, byte[] data) {
        checksum.update(data, 0, data.length);
    }

    public Region(final EntityId entityId, String name) {
        this(entityId.getEntityId(), entityId.getEntityType(), name);
    }

    public Region(long entityId, int entityType, String name) {
        this.entityId = entityId;
        this.entityType = entityType;
        this.name = name;
        // The path starts empty rather than null; every other field keeps its Java default.
        this.path = "";
    }

    // Used by read, which fills every persisted field directly.
    public Region() {
    }

    public int getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public long getEntityId() {
        return entityId;
    }

    public int getEntityType() {
        return entityType;
    }

    // Builds a new EntityId on each call.
    public EntityId getRegionId() {
        return new EntityId(entityId, entityType);
    }

    public boolean isRegion(final EntityId regionId) {
        return entityId == regionId.getEntityId() && entityType == regionId.getEntityType();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(final int category) {
        this.category = category;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public EntityId getParentRegionId() {
        // A parent entity type of 0 means no parent, and the shared NO_ID instance is returned.
        return parentEntityType == 0 ? NO_ID : new EntityId(parentEntityId, parentEntityType);
    }

    public void setParentRegionId(final EntityId parentRegionId) {
        this.parentEntityId = parentRegionId.getEntityId();
        this.parentEntityType = parentRegionId.getEntityType();
    }

    public boolean hasParent(final EntityId parent) {
        return this.parentEntityId == parent.getEntityId() && this.parentEntityType == parent.getEntityType();
    }

    public void setBoundingBox(final Rect rect) {
        boxLeft = rect.getX();
        boxTop = rect.getY();
        boxWidth = rect.getWidth();
        boxHeight = rect.getHeight();

        // Derived edges: a rect at x 10 with width 5 gives boxRight 15.
        boxRight = boxLeft + boxWidth;
        boxBottom = boxTop + boxHeight;
    }

    public Rect getBoundingBox() {
        return new Rect(boxLeft, boxTop, boxWidth, boxHeight);
    }

    public int getBoxLeft() {
        return boxLeft;
    }

    public void setBoxLeft(int boxLeft) {
        this.boxLeft = boxLeft;
    }

    public int getBoxTop() {
        return boxTop;
    }

    public void setBoxTop(int boxTop) {
        this.boxTop = boxTop;
    }

    public int getBoxWidth() {
        return boxWidth;
    }

    public void setBoxWidth(int boxWidth) {
        this.boxWidth = boxWidth;
    }

    public int getBoxHeight() {
        return boxHeight;
    }

    public void setBoxHeight(int boxHeight) {
        this.boxHeight = boxHeight;
    }

    public int getBoxRight() {
        return boxRight;
    }

    public int getBoxBottom() {
        return boxBottom;
    }

    public long getBoxSize() {
        // The cast to long comes before the multiply, so 100000 by 100000 yields 10000000000
        // instead of overflowing int.
        return boxWidth * (long) boxHeight;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(final int resolution) {
        this.resolution = resolution;
    }

    public int getSamples() {
        return samples;
    }

    public void setSamples(final int samples) {
        this.samples = samples;
    }

    // Counts how many times the sector grid is halved until it holds fewer than 160 cells.
    // Example: box 4000x2000 at resolution 100 gives a 40x20 grid (800 cells). It halves to 20x10
    // (200 cells), then to 10x5 (50 cells), so the result is 3.
    public int getTierCount() {
        if (resolution == 0) {
            throw new RuntimeException("resolution 0 in " + this);
        }
        int nx = boxWidth / resolution;
        int ny = boxHeight / resolution;

        int count = 1;

        // halve the grid per tier until it holds fewer than 160 sectors
        while (nx * ny >= 160) {
            nx /= 2;
            ny /= 2;
            count += 1;
        }

        return count;
    }

    public byte[] getLandMap() {
        return landMap;
    }

    public void setLandMap(byte[] landMap) {
        this.landMap = landMap;
    }

    public byte[] getWaterMap() {
        return waterMap;
    }

    public void setWaterMap(byte[] waterMap) {
        this.waterMap = waterMap;
    }

    public byte[] getTags() {
        return tags;
    }

    // Decodes the bytes once and caches the result; setTags does not reset the cache, so call
    // clearCache after replacing the bytes. Returns null when no tag bytes are set.
    public Tags getTagSet() {
        if (tagSet == null && tags != null) {
            tagSet = new Tags(tags);
        }
        return tagSet;
    }

    public void setTags(byte[] tags) {
        this.tags = tags;
    }

    public void setPoiCount(int poiCount) {
        this.poiCount = poiCount;
    }

    public int getPoiCount() {
        return poiCount;
    }

    public byte[] getPoiData() {
        return poi;
    }

    public void setPoiData(final byte[] poiData) {
        this.poi = poiData;
    }

    // Writes the list size, then each Poi, into a gzip stream and replaces the blob and poiCount.
    // The poiList cache is not touched, so getPoiList returns the old list until clearCache. An
    // IOException is rethrown unchecked.
    public void setPoiList(List<Poi> poiList) {
        try {
            final ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            final GZIPOutputStream zip = new GZIPOutputStream(tmp);
            final DataOutputStream out = new DataOutputStream(zip);
            this.poiCount = poiList.size();
            out.writeInt(poiCount);
            for (int i = 0; i < poiCount; i++) {
                final Poi poi = poiList.get(i);
                poi.write(out);
            }
            // Closing the data stream flushes and completes the gzip output before the bytes are
            // taken.
            out.close();
            zip.finish();
            this.poi = tmp.toByteArray();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Decodes the blob once under the instance lock and caches the list. When no blob is set, it
    // returns an immutable empty list. Decoding overwrites poiCount with the count stored in the
    // blob.
    public synchronized List<Poi> getPoiList() {
        if (poiList == null) {
            if (poi == null) {
                poiList = Collections.emptyList();
            } else {
                try {
                    final ByteArrayInputStream tmp = new ByteArrayInputStream(poi);
                    final GZIPInputStream zip = new GZIPInputStream(tmp);
                    final DataInputStream in = new DataInputStream(zip);
                    this.poiCount = in.readInt();

                    poiList = new ArrayList<Poi>();
                    for (int i = 0; i < poiCount; i++) {
                        final Poi tmpPoi = new Poi();
                        tmpPoi.read(in);
                        poiList.add(tmpPoi);
                    }
                } catch (final IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return poiList;
    }

    public long getChangeSetId() {
        return changeSetId;
    }

    public void setChangeSetId(long changeSetId) {
        this.changeSetId = changeSetId;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getChecksum() {
        return checksum;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public void updateChecksum() {
        setChecksum(calcChecksum(this));
    }

    // Layout: version, id, entity id and type, parent id and type, the three strings, box and
    // sampling ints, the three length-prefixed maps, POI count, and the blob only when the count
    // is positive, then lastUpdate and checksum. Entity types are written as single bytes.
    // boxRight and boxBottom are left out because read derives them. category, changeSetId and
    // changed are not written.
    public void write(final DataOutputStream out) throws IOException {
        out.writeShort(SERIAL_VERSION);
        out.writeInt(id);
        out.writeLong(entityId);
        out.writeByte(entityType);
        out.writeLong(parentEntityId);
        out.writeByte(parentEntityType);
        out.writeUTF(name);
        out.writeUTF(realm != null ? realm : "");
        out.writeUTF(path != null ? path : "");
        out.writeInt(boxLeft);
        out.writeInt(boxTop);
        out.writeInt(boxWidth);
        out.writeInt(boxHeight);
        out.writeInt(resolution);
        out.writeInt(samples);
        out.writeShort(landMap.length);
        out.write(landMap);
        out.writeShort(waterMap.length);
        out.write(waterMap);
        out.writeShort(tags.length);
        out.write(tags);
        out.writeInt(poiCount);
        if (poiCount > 0) {
            out.writeInt(poi.length);
            out.write(poi);
        }
        out.writeLong(lastUpdate);
        out.writeLong(checksum);
    }

    // Must read exactly the fields write emits, in the same order. Entity types come back as
    // signed bytes. realm and path come back as "" where write had null. poi stays null when the
    // count is 0. category, changeSetId and changed keep their defaults.
    public static Region read(final DataInputStream in) throws IOException {
        short readVersion = in.readShort();
        if (readVersion != SERIAL_VERSION) {
            throw new IOException("version mismatch: " + readVersion + " != " + SERIAL_VERSION);
        }
        final Region region = new Region();
        region.id = in.readInt();
        region.entityId = in.readLong();
        region.entityType = in.readByte();
        region.parentEntityId = in.readLong();
        region.parentEntityType = in.readByte();
        region.name = in.readUTF();
        region.realm = in.readUTF();
        region.path = in.readUTF();
        region.boxLeft = in.readInt();
        region.boxTop = in.readInt();
        region.boxWidth = in.readInt();
        region.boxHeight = in.readInt();
        region.resolution = in.readInt();
        region.samples = in.readInt();
        region.landMap = new byte[in.readUnsignedShort()];
        in.readFully(region.landMap);
        region.waterMap = new byte[in.readUnsignedShort()];
        in.readFully(region.waterMap);
        region.tags = new byte[in.readUnsignedShort()];
        in.readFully(region.tags);
        region.poiCount = in.readInt();
        if (region.poiCount > 0) {
            region.poi = new byte[in.readInt()];
            in.readFully(region.poi);
        }
        region.lastUpdate = in.readLong();
        region.checksum = in.readLong();

        // The right and bottom edges are not in the stream, so they are rebuilt from left or top
        // plus size.
        region.boxRight = region.boxLeft + region.boxWidth;
        region.boxBottom = region.boxTop + region.boxHeight;

        return region;
    }

    // Drops both decoded caches, so the next getPoiList or getTagSet decodes the current bytes.
    public void clearCache() {
        this.poiList = null;
        this.tagSet = null;
    }

    @Override
    public String toString() {
        return "Region[" +
                "id=" + id +
                ", regionId=" + getRegionId() +
                ", name='" + name + '\'' +
                ", boxLeft=" + boxLeft +
                ", boxTop=" + boxTop +
                ", boxWidth=" + boxWidth +
                ", boxHeight=" + boxHeight +
                ", landMap=" + (landMap == null ? "-" : landMap.length) +
                ", waterMap=" + (waterMap == null ? "-" : waterMap.length) +
                ", tags=" + (tags != null ? tags.length : "-") +
                ", poi=" + poiCount + "/" + (poi == null ? "null" : poi.length) +
                ", checksum=" + checksum +
                ", lastUpdate=" + lastUpdate +
                ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Region region = (Region) o;

        return entityId == region.entityId &&
                entityType == region.entityType &&
                boxLeft == region.boxLeft &&
                boxTop == region.boxTop &&
                boxRight == region.boxRight &&
                boxBottom == region.boxBottom &&
                boxWidth == region.boxWidth &&
                boxHeight == region.boxHeight &&
                resolution == region.resolution &&
                samples == region.samples &&
                changeSetId == region.changeSetId &&
                changed == region.changed &&
                lastUpdate == region.lastUpdate &&
                checksum == region.checksum &&
                id.equals(region.id) &&
                name.equals(region.name) &&
                Arrays.equals(landMap, region.landMap) &&
                Arrays.equals(waterMap, region.waterMap) &&
                Arrays.equals(tags, region.tags);
    }

    // A different entity id or type returns false without logging. Otherwise the RegionVersion
    // checksum is compared with the stored checksum field, which is not recomputed here, so
    // updateChecksum must run after content changes.
    public boolean isCachedVersion(final RegionVersion regionVersion) {
        final EntityId id = regionVersion.getRegionId();
        if (id.getEntityId() != entityId || id.getEntityType() != entityType) {
            return false;
        }
        if (regionVersion.getChecksum() != checksum) {
            LOG.info("checksum mismatch for %s = %d: %d != cached: %d", name, entityId, checksum, regionVersion.getChecksum());
            return false;
        }
        LOG.info("checksum match for %s = %d: %d", name, entityId, checksum);
        return true;
    }

    @Override
    public String getTagValue(String tag) {
        // Goes through the lazily decoded tag set.
        return getTagSet().getTagValue(tag);
    }
}
