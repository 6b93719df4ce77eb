/*
 * Holds one position fix: latitude and longitude in degrees plus accuracy, altitude, bearing,
 * speed and timestamp. Fields are set only by the constructors. toPoint projects the position onto
 * the world grid through Coordinates. write serializes the fix as a version byte followed by the
 * fields in declaration order.
 */
package org.fenrenex.trailblazer.geometry;

import java.io.DataOutput;
import java.io.IOException;

public class Loc {

    /**
     * Written as the first byte of every record from write.
     */
    private static final byte VERSION = 1;

    private double lat; // 8

    private double lon; // 8

    private float accuracy; // 4

    private double altitude; // 8

    private float bearing; // 4

    private float speed; // 4

    private long timestamp; // 8

    public Loc(double lat, double lon, float accuracy, double altitude, float bearing, float speed, long timestamp) {
	this.lat = lat;
	this.lon = lon;
	this.accuracy = accuracy;
	this.altitude = altitude;
	this.bearing = bearing;
	this.speed = speed;
	this.timestamp = timestamp;
    }

    public Loc(double lat, double lon) {
	this.lat = lat;
	this.lon = lon;
	// Stamps the current time, while accuracy, altitude, bearing and speed stay 0.
	this.timestamp = System.currentTimeMillis();
    }

    public Loc() {
    }

    public double getLat() {
	return lat;
    }

    public double getLon() {
	return lon;
    }

    public float getAccuracy() {
	return accuracy;
    }

    public double getAltitude() {
	return altitude;
    }

    public float getBearing() {
	return bearing;
    }

    public float getSpeed() {
	return speed;
    }

    public long getTimestamp() {
	return timestamp;
    }

    public Pos toPoint() {
	// Uses the double overloads, so longitude wraps around LON_ZERO_DOUBLE and latitudes beyond
	// ±MAX_LAT land on the top or bottom row.
	return new Pos(Coordinates.lonToX(lon), Coordinates.latToY(lat));
    }

    public void write(DataOutput stream) throws IOException {
	// Fixed 45-byte layout: 1 version byte, then 8+8+4+8+4+4+8 bytes, matching the size notes on
	// the fields.
	stream.writeByte(VERSION);
	stream.writeDouble(lat);
	stream.writeDouble(lon);
	stream.writeFloat(accuracy);
	stream.writeDouble(altitude);
	stream.writeFloat(bearing);
	stream.writeFloat(speed);
	stream.writeLong(timestamp);
    }

    @Override
    public String toString() {
	return "Loc[lat=" + lat + ", lon=" + lon + ", accuracy=" + accuracy + ", altitude=" + altitude + ", bearing="
		+ bearing + ", speed=" + speed + ", timestamp=" + timestamp + "]";
    }

}
