package org.fenrenex.trailblazer.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.fenrenex.trailblazer.draw.DrawState;
import org.fenrenex.trailblazer.draw.DrawingContext;
import org.fenrenex.trailblazer.draw.MapVisualizer;
import org.fenrenex.trailblazer.quadtree.VisibilityQuadTree;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.RegionVisibilityMaps;
import org.fenrenex.trailblazer.share.ShareData;
import org.fenrenex.trailblazer.visibility.VisibilityMap;
import org.fenrenex.trailblazer.visibility.VisibilityTree;

/**
 * Stand-in part of the local server: draws a region's shared map with the project's
 * MapVisualizer, the sectors of the shared tier coloured by the share data's trees.
 */
class ShareMap extends DrawingContext {

    static final Color VISITED = new Color(0x4CAF50);

    static final Color UNVISITED = new Color(0x303030);

    static final Color WATER = new Color(0x4FC3F7);

    static final Color INACCESSIBLE = new Color(0xB71C1C);

    static final Color OUTSIDE = new Color(0x9E9E9E);

    private final Graphics2D graphics;

    private final int size;

    private final VisibilityTree land;

    private final VisibilityTree water;

    private final VisibilityQuadTree visited;

    private final VisibilityQuadTree accessible;

    private ShareMap(BufferedImage image, Region region, ShareData shareData) {
        this.graphics = image.createGraphics();
        this.size = image.getWidth();
        RegionVisibilityMaps maps = new RegionVisibilityMaps(region);
        VisibilityMap landMap = maps.getLandMap(shareData.getTier());
        this.land = new VisibilityTree(landMap);
        this.water = new VisibilityTree(maps.getWaterMap(shareData.getTier()));
        this.visited = shareData.getVisibilityTree();
        this.accessible = shareData.getAccessibilityTree();
        setResolution(landMap.getResolution());
    }

    /** The PNG of a square around the region's box, size pixels wide. */
    static byte[] draw(Region region, ShareData shareData, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        ShareMap context = new ShareMap(image, region, shareData);
        // as the app draws it: tiles of a power of two, aligned to their size, here one or two
        // across the region's box
        int res = Math.max(context.getResolution(), Integer.highestOneBit(Math.max(region.getBoxWidth(), region.getBoxHeight())));
        int left = region.getBoxLeft() / res * res;
        int top = region.getBoxTop() / res * res;
        int extent = res * Math.max((region.getBoxRight() - left + res - 1) / res, (region.getBoxBottom() - top + res - 1) / res);
        new MapVisualizer().draw(context, 2 * res, left, top, extent, extent, 0, 0, size, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Override
    public int getWidth() {
        return size;
    }

    @Override
    public int getHeight() {
        return size;
    }

    @Override
    public void drawBackground(int sectorX, int sectorY, int widthInSectors, int heightInSectors, int leftPixel, int topPixel,
            int widthInPixels, int heightInPixels) {
        graphics.setColor(OUTSIDE);
        graphics.fillRect(0, 0, size, size);
    }

    @Override
    public void drawRect(DrawState state, Style style) {
        switch (style) {
        case VISIBLE:
            graphics.setColor(VISITED);
            break;
        case INVIS:
            graphics.setColor(UNVISITED);
            break;
        case WATER:
            graphics.setColor(WATER);
            break;
        case INACCESSIBLE:
            graphics.setColor(INACCESSIBLE);
            break;
        default:
            graphics.setColor(OUTSIDE);
        }
        graphics.fillRect(state.leftPixel, state.topPixel, state.widthInPixels, state.heightInPixels);
    }

    @Override
    public int getLandVisibility(int x, int y, int sectorSize) {
        return land.getVisibility(x, y, sectorSize);
    }

    @Override
    public int getWaterVisibility(int x, int y, int sectorSize) {
        return water.getVisibility(x, y, sectorSize);
    }

    @Override
    public int getAccessibility(int x, int y, int sectorSize, int resolution) {
        return accessible.getVisibility(x, y, sectorSize);
    }

    @Override
    public int getVisibility(int x, int y, int sectorSize) {
        return visited.getVisibility(x, y, sectorSize);
    }
}
