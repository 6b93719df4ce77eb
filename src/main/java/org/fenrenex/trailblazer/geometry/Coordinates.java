/*
 * Maps longitude and latitude, given as double degrees or as ints scaled by 10^7, onto an integer
 * world grid 2^30 wide and 2^29 tall. x is linear in longitude, with LON_ZERO_DOUBLE at x 0. y
 * comes from LATITUDE_Y_TABLE, a per-degree running sum of 1/cos, scaled so that +MAX_LAT is the
 * top edge, -MAX_LAT the bottom edge and the equator the middle. yToLat inverts this by walking
 * the same table. Helpers also pack x and y into one long, cut values to sector boundaries and
 * convert between power-of-two resolutions and levels.
 */
package org.fenrenex.trailblazer.geometry;

/**
 * A collection of constants and methods for converting geographic coordinates
 * to and from world coordinates.
 */
public class Coordinates {

    /**
     * 2^30; WORLD_HEIGHT is therefore 2^29.
     */
    public static final int WORLD_WIDTH = 1073741824;

    public static final int WORLD_HEIGHT = WORLD_WIDTH / 2;

    public static final double LON_ZERO_DOUBLE = -26.5;

    /**
     * -265000000, which is LON_ZERO_DOUBLE in the 10^-7 degree units of lonToX(int).
     */
    private static final long LON_ZERO_LONG = -26500000000L / 100L;

    private static final double INVERSE_LAT_EPSILON = 0.000001;

    public static double MAX_LAT = 70.0;

    static double MAX_Y_UNSCALED = MAX_LAT / Math.cos(Math.toRadians(MAX_LAT)); 

    /**
     * table[i] is the sum of 1/cos(k degrees) for k = 1..i, with table[0] = 0. It grows faster
     * than linearly, so northern degrees take more y than equatorial ones.
     */
    public static double[] LATITUDE_Y_TABLE = calcLatitudeYTable();

    public static final int SECTOR_SHIFT = 10;

    public static final int SECTOR_SIZE = 1024;

    public static final int MIN_SECTOR_SIZE = 15;

    public static final int MAX_SECTOR_SIZE = 40;

    /**
     * Clears the low SECTOR_SHIFT bits, so toSector rounds down to a multiple of SECTOR_SIZE, e.g.
     * 5000 becomes 4096.
     */
    public static final int SECTOR_MASK = 0xfffffc00;

    private static double[] calcLatitudeYTable() {
	double[] table = new double[91];
	table[0] = 0.0;
	for (int i = 1; i < table.length; i++) {
	    double cos = Math.cos(Math.toRadians(i));
	    table[i] = table[i - 1] + 1.0 / cos;
	}
	return table;
    }

    public static int lonToX(double lon) {
	// Adding 360 before % wraps longitudes west of LON_ZERO_DOUBLE to the far end, e.g. lon 0
	// gives 26.5/360 * 2^30 ≈ 79039328 and lon -26.5 gives 0. Java's % keeps the sign, so anything
	// below LON_ZERO_DOUBLE - 360 goes negative and is clamped to 0.
	double d = ((lon - LON_ZERO_DOUBLE + 360) % 360) / 360 * (Coordinates.WORLD_WIDTH);
	return (int) (Math.min(WORLD_WIDTH - 1, Math.max(0, d)));
    }
    
    public static double lonToXDouble(double lon) {
	return Math.min(WORLD_WIDTH - 1, Math.max(0, ((lon - LON_ZERO_DOUBLE + 360) % 360) / 360 * (Coordinates.WORLD_WIDTH)));
    }

    /**
     * Integer version in 10^-7 degrees. It multiplies by WORLD_WIDTH before dividing so no
     * precision is lost; the largest product, about 3.6e9 * 2^30 ≈ 3.9e18, still fits in a long.
     */
    public static int lonToX(int lon) {
	return (int) (Math.min(WORLD_WIDTH - 1,
		Math.max(0, ((lon - LON_ZERO_LONG + 360L * 10000000L) % (360L * 10000000L) * Coordinates.WORLD_WIDTH)
			/ (360L * 10000000L))));
    }

    public static double latToYDoubleOld(double lat) {
		// Linear mapping in which 90 gives y 0 and -90 gives the bottom edge, clamped to the grid.
		return Math.min(WORLD_HEIGHT - 1, Math.max(0, (90 - lat) / 180 * (WORLD_HEIGHT)));
    }

    public static int latToYOld(double lat) {
	return Math.min(WORLD_HEIGHT - 1, Math.max(0, (int) (((90 - lat) / 180 * (WORLD_HEIGHT)))));
    }

    public static int latToYOld(int lat) {
	// Same linear mapping in 10^-7 degrees; (180 * 10^7) * 2^29 ≈ 9.7e17 fits in a long.
	return Math.min(WORLD_HEIGHT - 1, Math.max(0, (int) (((90 * 10000000L - lat) * WORLD_HEIGHT) / (180 * 10000000L))));
    }

    private static double latToYDouble3(double lat) {
    	return latToYDoubleOld(lat);
    }
    
    private static double latToYDouble2(double lat) {
        double cos = Math.cos(Math.toRadians(lat));
        return latToYDoubleOld(lat) / cos;    	
    }

    public static double latToYDouble(double lat) {
        double scale = 1.0;   // -1 for southern hemisphere, + for northern
        // Works on the absolute latitude and flips the sign of the offset from the equator
        // afterwards, so both hemispheres use the same table.
        if (lat < 0) {
            scale = -1.0;
            lat = -lat;
        }
        if (lat > 89) {
            lat = 89;
        }
        // Interpolates between whole degrees, e.g. lat 35.5 takes table[35] plus half of
        // (table[36] - table[35]).
        double unscaledY0 = LATITUDE_Y_TABLE[(int)lat];
        double unscaledY1 = LATITUDE_Y_TABLE[(int)lat + 1];
        double fraction = lat % 1;
        double unscaledY = unscaledY0 + (unscaledY1 - unscaledY0) * fraction; 
        // Dividing by table[MAX_LAT] makes lat 70 reach offset WORLD_HEIGHT/2 from the middle (y
        // 0), and -70 reach WORLD_HEIGHT. Latitudes beyond that come out past the edges and are
        // clamped on the next line.
        double y = WORLD_HEIGHT / 2 - unscaledY / LATITUDE_Y_TABLE[(int)MAX_LAT] * WORLD_HEIGHT * scale / 2;
       return Math.max(0, Math.min(WORLD_HEIGHT, y));
    }

    private static double latToYDouble4(double lat) {

        double cos = Math.cos(Math.toRadians(lat));
        return Math.min(WORLD_HEIGHT - 1, Math.max(0, (90 - lat) / 180 * (WORLD_HEIGHT)));
    }
    
    public static int latToY(double latitude) {
    	// Clamps at ±MAX_LAT before touching the table, giving 0 and WORLD_HEIGHT - 1 for the
    	// polar regions.
    	if (latitude >= MAX_LAT) {
    		return 0;
    	} else if (latitude <= -MAX_LAT) {
    		return Coordinates.WORLD_HEIGHT - 1;
    	} else {
    		return (int) latToYDouble(latitude);
        }
    }
    
    public static int latToY(int lat) {
		return latToY(fromInt(lat));
    }

    public static double xToLon(int x) {
    	double d = x / ((double) WORLD_WIDTH) * 360 + LON_ZERO_DOUBLE;
    	// Brings the result into [-180, 180), e.g. x 0 gives -26.5.
    	while (d >= 180) {
    		d -= 360;
    	}
    	while (d < -180) {
    		d += 360;
    	}
		return d;
    }

    public static double yToLatOld(int y) {
	return 90 - ((double) y) / WORLD_HEIGHT * 180;
    }

    public static double yToLat(int y) {
        double scale = 1.0;   // -1 for southern hemisphere, + for northern
        // Folds the southern half onto the northern one and restores the sign at the end,
        // mirroring latToYDouble.
        if (y > WORLD_HEIGHT /2) {
            scale = -1.0;
            y = WORLD_HEIGHT - y;
        }
        double ratio = y / ((double) WORLD_HEIGHT/2);
        // ratio 0 (top edge) gives table[MAX_LAT], and ratio 1 (equator) gives 0.
        double scaledY = (1.0 - ratio) * LATITUDE_Y_TABLE[(int)MAX_LAT];
        
        int lat0 = 0;
        // Stops at the first entry greater than scaledY, so lat0-- leaves the whole degree below
        // it. E.g. y 0 gives scaledY = table[70], the loop stops at 71 and lat0 becomes 70 with
        // fraction 0.
        while (scaledY >= LATITUDE_Y_TABLE[lat0]) {
            lat0++;
        }
        lat0--;
        int lat1 = lat0 + 1;
        double fraction = (scaledY - LATITUDE_Y_TABLE[lat0]) / (LATITUDE_Y_TABLE[lat1] - LATITUDE_Y_TABLE[lat0]);
        return (lat0 + fraction) * scale;
    }
    
    public static double yToLatOld2(int y) {
    	double low, high;
    	// Picks the half of the latitude range from the sign of y and bisects within it.
    	if (y < 0) {
    		low = -MAX_LAT;
    		high = 0;
    	} else {
    		low = 0;
    		high = MAX_LAT;
    	}
    	return yToLat(y, low, high);
    }
    
    // Bisection search for the latitude that maps to the given y
    private static double yToLat(double fy, double low, double high) {
        while (true) {
            double latitude = (high + low) / 2;
            double diff = high - low;
            if (diff < INVERSE_LAT_EPSILON) {
                return latitude;
            } else {
                 double y = latToYDouble(latitude);
                 // y decreases as latitude increases, so a y above the target means the latitude
                 // is too far north and becomes the new upper bound. The loop ends once the
                 // bracket is narrower than INVERSE_LAT_EPSILON degrees.
                 if (y < fy) {
                     high = latitude;
                 } else {
                     low = latitude;
                 }
            }
        }
    }
    public static int resolutionToLevel(int resolution) {
	// Inverse of levelToResolution for powers of two, e.g. 1024 gives 10.
	return Integer.numberOfTrailingZeros(resolution);
    }

    public static int toMeters(int y, int l) {

    double d = yToLat(y);
    double d2 = yToLat(y + l);

    // The degree index (north or south) is clamped to 1..90 so that index - 1 stays valid.
    int latIndex = Math.min(Math.max(1, (int) Math.abs(d)), LATITUDE_Y_TABLE.length - 1);
     // Only the latitude at y is used. Dividing 40 by the width of that degree in table units
     // gives a factor that shrinks toward the poles.
     double lat1000meters = 40 / (LATITUDE_Y_TABLE[latIndex] - LATITUDE_Y_TABLE[latIndex - 1]);
     // The factor is truncated to an int before scaling by l/SECTOR_SIZE. E.g. near the equator,
     // index 1 gives 40 / 1.00015 ≈ 39.99, then 39, and l 2048 gives 39 * 2048 / 1024 = 78.
     int toMeters = (int)((long)(int)lat1000meters * l / SECTOR_SIZE);

    return toMeters;
    }

    public static Loc reverse(Pos p) {
	double lon = xToLon(p.getX());
	double lat = yToLat(p.getY());
	return new Loc(lat, lon);
    }

    public static int extractX(long value) {
	return (int) (value >> 32);
    }

    public static int extractY(long value) {
	return (int) value;
    }

    public static double fromInt(int value) {
	return value / 10000000.0;
    }

    public static int levelToResolution(int level) {
	return 1 << level;
    }

    public static long packCoords(int x, int y) {
	// x goes in the upper 32 bits and y in the lower 32. For non-negative y, as latToY produces,
	// extractX and extractY give back both values.
	return (((long) x) << 32) | y;
    }

    public static int toInt(double value) {
	// Truncates toward zero in 10^-7 degree units, the inverse of fromInt up to that truncation.
	return (int) (value * 10000000);
    }

    public static int toSector(int u) {
	return u & SECTOR_MASK;
    }

}
