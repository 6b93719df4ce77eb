/*
 * Checks the conversions between longitude/latitude and integer world units, the packing of two
 * coordinates into one long, and sector sizes in metres at different latitudes. It also checks
 * that track listeners stop hearing after they cancel, the byte layout that tracks and locations
 * write, and lookups by rectangle in a bounded-object collection.
 */
package org.fenrenex.trailblazer.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.List;

import org.fenrenex.event.Subscription;
import org.junit.Test;

public class GeometryTest {

	@Test
	public void projectsLonLatToWorldUnitsAndBack() {
		assertEquals(0, Coordinates.lonToX(Coordinates.LON_ZERO_DOUBLE));
		// The equator maps to 1 << 28, the middle of the y range, and 80 degrees north maps to 0,
		// so y grows southward.
		assertEquals(1 << 28, Coordinates.latToY(0.0));
		assertEquals(0, Coordinates.latToY(80.0));
		int x = Coordinates.lonToX(13.4);
		int y = Coordinates.latToY(52.5);
		// Converting to units and back keeps longitude and latitude within 1e-5 degrees.
		assertEquals(13.4, Coordinates.xToLon(x), 1e-5);
		assertEquals(52.5, Coordinates.yToLat(y), 1e-5);
		// Ten degrees south lies as far below the equator's y as ten degrees north lies above it,
		// within one unit.
		assertEquals(Coordinates.latToY(-10.0) - (1 << 28), (1 << 28) - Coordinates.latToY(10.0), 1);

		long packed = Coordinates.packCoords(x, y);
		assertEquals(x, Coordinates.extractX(packed));
		assertEquals(y, Coordinates.extractY(packed));

		// Loc takes latitude first, then longitude, and its point is the same as converting each
		// part on its own.
		Pos pos = new Loc(52.5, 13.4).toPoint();
		assertEquals(new Pos(x, y), pos);
		// A 3-4-5 triangle: the distance from (0, 0) to (3, 4) is 5.
		assertEquals(5, new Pos(0, 0).distanceTo(new Pos(3, 4)));
	}

	@Test
	public void sectorsInMetresAreTheSameNorthAndSouth() {
		// A 1024-unit sector measures 20 m at 60 degrees and about 39 m near the equator, so the
		// same sector in metres is close to halved at 60 degrees, where the cosine is one half.
		int north = Coordinates.toMeters(Coordinates.latToY(60.0), 1024);
		int south = Coordinates.toMeters(Coordinates.latToY(-60.0), 1024);
		int equator = Coordinates.toMeters(Coordinates.latToY(0.5), 1024);
		assertEquals(20, north);
		assertEquals(north, south, 1);
		assertEquals(39, equator, 1);
	}

	@Test
	public void tracksNotifyAndLocsWriteTheirFix() throws Exception {
		ObservableTrack track = new ObservableTrack();
		int[] changes = { 0 };
		// The listener counts changes; it hears the first waypoint and, once cancelled, not the
		// second.
		Subscription subscription = track.subscribe(() -> changes[0]++);
		track.addWaypoint(new Pos(1, 2));
		subscription.cancel();
		track.addWaypoint(new Pos(3, 4));
		assertEquals(1, changes[0]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		track.write(new DataOutputStream(bytes));
		// Eight bytes plus eight per waypoint: 8 + 2 * 8 = 24 for two waypoints.
		assertEquals(8 + 2 * 8, bytes.size());

		bytes.reset();
		new Loc(52.5, 13.4, 5f, 30.0, 90f, 1.5f, 123456789L).write(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// One leading byte is skipped before the fields, which follow in the constructor's order.
		in.readByte();
		assertEquals(52.5, in.readDouble(), 0);
		assertEquals(13.4, in.readDouble(), 0);
		assertEquals(5f, in.readFloat(), 0);
		assertEquals(30.0, in.readDouble(), 0);
		assertEquals(90f, in.readFloat(), 0);
		assertEquals(1.5f, in.readFloat(), 0);
		assertEquals(123456789L, in.readLong());
	}

	@Test
	public void boundedObjectsAreFoundAtAPoint() {
		BoundedObjectCollection<String> objects = new BoundedObjectCollection<>();
		objects.addEntity("big", new Rect(0, 0, 1000, 1000));
		objects.addEntity("small", new Rect(100, 100, 10, 10));
		objects.addEntity("far", new Rect(5000, 5000, 10, 10));
		// The 1x1 probe at (105, 105) lies inside both "big" and "small" but far from "far".
		List<String> found = objects.getOverlappingEntities(new Rect(105, 105, 1, 1));
		assertEquals(2, found.size());
		assertTrue(found.containsAll(List.of("big", "small")));
		// The 100x100 rectangle at (50, 50) wholly holds "small" (100 to 110) but only part of
		// "big", so only "small" counts as contained.
		assertEquals(List.of("small"), objects.getContainedEntities(new Rect(50, 50, 100, 100)));
		objects.removeEntity("small");
		assertEquals(List.of("big"), objects.getOverlappingEntities(new Rect(105, 105, 1, 1)));
	}
}
