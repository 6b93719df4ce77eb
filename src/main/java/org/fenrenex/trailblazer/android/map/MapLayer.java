package org.fenrenex.trailblazer.android.map;

import android.graphics.Canvas;

/**
 * A layer MapOverlay draws over the map: the world area (regionX, regionY, regionWidth,
 * regionHeight) at cell size res goes into the canvas rectangle (left, top, drawWidth, drawHeight).
 */
public interface MapLayer {

    void draw(Canvas canvas, int res, int regionX, int regionY, int regionWidth, int regionHeight, int left, int top,
            int drawWidth, int drawHeight);
}
