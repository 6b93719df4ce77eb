/*
 * Gets and sets the Pos that the map view is centered on.
 */
package org.fenrenex.trailblazer.android.map;

import org.fenrenex.trailblazer.geometry.Pos;

public interface CameraController {

    Pos getCenter();

    void setCenter(Pos pos);

}
