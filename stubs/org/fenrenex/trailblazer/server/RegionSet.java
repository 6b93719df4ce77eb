package org.fenrenex.trailblazer.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.trailblazer.cartesian.CartesianMapByte;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.osm.OsmSupport;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.poi.PoiKind;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.tag.Tags;

/**
 * Stand-in data of the local server: the made-up region set of regions.json. A region is a grid
 * of width x height cells of its resolution, around (lon, lat) or from (left, top); all cells are
 * land but the "sea" rectangles, and the "water" rectangles are lakes on land.
 */
class RegionSet {

    /** Samples per cell; a cell is land (or water) when more than half of them are. */
    private static final int SAMPLES = 2;

    /** The size of a POI's box in world units. */
    private static final int POI_SIZE = 200;

    String appVersion;

    int minAppVersionCode;

    List<RegionEntry> regions;

    static class RegionEntry {
        String id;
        String parent;
        String name;
        String realm;
        Double lon;
        Double lat;
        int left;
        int top;
        int resolution;
        int width;
        int height;
        List<int[]> sea = Collections.emptyList();
        List<int[]> water = Collections.emptyList();
        Map<String, String> tags = Collections.emptyMap();
        List<PoiEntry> pois = Collections.emptyList();

        Region toRegion(LocalServer server) throws IOException, G4ADatabaseException {
            Region region = new Region(EntityId.parse(id), name);
            region.setRealm(realm);
            if (parent != null) {
                region.setParentRegionId(EntityId.parse(parent));
            }
            int x = left;
            int y = top;
            if (lon != null) {
                // centred on (lon, lat), on the grid of its resolution
                x = (Coordinates.lonToX(lon) - width * resolution / 2) & -resolution;
                y = (Coordinates.latToY(lat) - height * resolution / 2) & -resolution;
            }
            region.setBoundingBox(new Rect(x, y, width * resolution, height * resolution));
            region.setResolution(resolution);
            region.setSamples(SAMPLES);
            CartesianMapByte land = new CartesianMapByte(width, height, (byte) SAMPLES);
            fill(land, sea, 0);
            CartesianMapByte lakes = new CartesianMapByte(width, height);
            fill(lakes, water, SAMPLES);
            region.setLandMap(land.toCompressedBytes());
            region.setWaterMap(lakes.toCompressedBytes());
            region.setTags(toTags(tags));
            List<Poi> poiList = new ArrayList<>();
            for (PoiEntry entry : pois) {
                poiList.add(entry.toPoi(server));
            }
            region.setPoiList(poiList);
            region.setCategory(OsmSupport.determineCategory(region));
            region.updateChecksum();
            return region;
        }
    }

    static class PoiEntry {
        String id;
        String name;
        String category;
        String type;
        int priority;
        double lon;
        double lat;
        String image;
        Map<String, String> tags = Collections.emptyMap();

        Poi toPoi(LocalServer server) throws IOException, G4ADatabaseException {
            EntityId poiId = EntityId.parse(id);
            Poi poi = new Poi(poiId, name, new PoiKind(category, type), priority);
            poi.setBoundingBox(new Rect(Coordinates.lonToX(lon) - POI_SIZE / 2, Coordinates.latToY(lat) - POI_SIZE / 2, POI_SIZE, POI_SIZE));
            poi.setTags(toTags(tags));
            if (image != null) {
                server.saveImage(poiId, image);
                poi.setFlag(Poi.FLAG_HAS_IMAGE, true);
            }
            poi.calcChecksum();
            return poi;
        }
    }

    private static void fill(CartesianMapByte map, List<int[]> rectangles, int value) {
        for (int[] r : rectangles) {
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                for (int x = r[0]; x < r[0] + r[2]; x++) {
                    map.set(x, y, value);
                }
            }
        }
    }

    private static byte[] toTags(Map<String, String> tags) {
        Tags tagSet = new Tags();
        tagSet.putAll(tags);
        return tagSet.toCompressedBytes();
    }
}
