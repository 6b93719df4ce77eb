/*
 * Fetches regions from a server on a background thread and hands them to a Listener on the UI
 * thread. Each factory method fixes one query mode: regions overlapping a box, the smallest region
 * around a location, or one region by id. Each also passes the regions the caller already holds.
 * makeRequest posts a form-encoded body with the app version code, a Firebase token, the mode, its
 * parameter and the version of each held region. parseResponse reads new regions from a binary
 * reply and re-adds held regions the server lists as current. doInBackground leaves the outcome in
 * regionList and error, and onPostExecute picks the callback by whether the result is null.
 */
package org.fenrenex.trailblazer.android.region;

import android.os.AsyncTask;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.BuildConfig;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.EntityId;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.region.RegionVersion;

public class LoadRegionsTask extends AsyncTask<Void, Void, List<Region>> {

    private static final G4ALogger LOG = G4ALogger.getLogger(LoadRegionsTask.class, LogLevel.INFO);

    /**
     * One of these is called from onPostExecute, so on the UI thread, once the background work
     * ends.
     */
    public interface Listener {

        void loadRegionsSucceeded(List<Region> regions);

        void loadRegionsFailed(String message);
    }

    /**
     * Failure message used when the server answers 505, so listeners can compare against this
     * constant and show a version-specific text.
     */
    public static final String VERSION_ERROR = "VERSION ERROR";

    private Listener listener;

    private Rect box;

    private long loc;

    private EntityId regionId;

    /**
     * Query kind fixed by the constructor and sent as the m field; box, loc and regionId are read
     * only for their matching mode.
     */
    private int mode;

    /**
     * Regions the caller already has; the single-region factories pass an empty list rather than
     * null, and parseResponse adds back only entries from this list.
     */
    private List<Region> cachedRegions;

    /**
     * Stays null unless a 200 reply is parsed in full, and null is what routes onPostExecute to
     * loadRegionsFailed.
     */
    private List<Region> regionList;

    private int appVersion;

    private int responseCode;

    /**
     * Message for loadRegionsFailed; it is only read when the result is null, so a hint set in
     * makeRequest is ignored if the request then succeeds.
     */
    private String error;

    private static final int MODE_SURROUNDING = 0;

    private static final int MODE_SMALLEST = 1;

    private static final int MODE_REGION_ID = 2;

    private static final int MODE_OVERLAPPING = 3;

    /**
     * The base address can be overridden with the system property trailblazer.regions; "/regions"
     * is always appended.
     */
    private static final String URL = System.getProperty("trailblazer.regions", "https://regions.example") + "/regions";

    public static LoadRegionsTask createOverlappingTask(Listener listener, Rect box,
            List<Region> cachedRegions) {
        return new LoadRegionsTask(listener, box, cachedRegions);
    }

    public static LoadRegionsTask createLoadSmallestTask(Listener listener, long loc, Region cached) {
        // Turns an optional cached region into a list of zero or one, so the request loop and
        // parseResponse iterate without null checks.
        List<Region> cachedRegions = cached == null ? Collections.<Region>emptyList()
                : Collections.singletonList(cached);
        return new LoadRegionsTask(listener, loc, cachedRegions);
    }

    public static LoadRegionsTask createLoadRegionId(Listener listener, EntityId regionId,
            Region cached) {
        List<Region> cachedRegions = cached == null ? Collections.<Region>emptyList()
                : Collections.singletonList(cached);
        return new LoadRegionsTask(listener, regionId, cachedRegions);
    }

    private LoadRegionsTask(Listener listener, Rect box, List<Region> cachedRegions) {
        this.cachedRegions = cachedRegions;
        this.listener = listener;
        this.mode = MODE_OVERLAPPING;
        this.box = box;
    }

    private LoadRegionsTask(Listener listener, long loc, List<Region> cachedRegions) {
        this.cachedRegions = cachedRegions;
        this.listener = listener;
        this.mode = MODE_SMALLEST;
        this.loc = loc;
    }

    private LoadRegionsTask(Listener listener, EntityId regionId, List<Region> cachedRegions) {
        this.cachedRegions = cachedRegions;
        this.listener = listener;
        this.mode = MODE_REGION_ID;
        this.regionId = regionId;
    }

    @Override
    protected List<Region> doInBackground(Void... params) {
        try {
            HttpURLConnection connection = makeRequest();
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                parseResponse(connection);
                LOG.info("loaded %d areas", regionList.size());
            } else if (responseCode == 505) {
                error = VERSION_ERROR;
            } else {
                error = connection.getResponseMessage();
                LOG.warn("load areas request not succesful: %d = '%s'", responseCode, error);
            }
        } catch (IOException e) {
            LOG.warn("load areas request failed", e);
            regionList = null;
            error = e.getMessage();
        }
        return regionList;
    }

    /**
     * The token is optional: without one, t is sent empty and error holds a hint in case the
     * request fails. Example body for smallest mode at loc 12345 with one cached region:
     * v=<code>&t=<token>&m=1&l=12345&c=<version>.
     */
    private HttpURLConnection makeRequest() throws IOException {
        String token = null;
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != null) {
            token = FirebaseInstanceId.getInstance(app).getToken("YOUR_FCM_SENDER_ID", "FCM");
        }
        LOG.info("FIREBASE TOKEN: %b", token != null);
        if (token == null) {
            error = "Is Google Play installed?";
        }
        URL url = new URL(URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are 15 seconds, so a stalled server ends in an IOException rather than a
        // task that never finishes.
        connection.setReadTimeout(15000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // Opening the output stream connects. The body is fully written and closed here, before
        // doInBackground asks for the response code.
        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write("v=");
        writer.write(String.valueOf(BuildConfig.VERSION_CODE));
        writer.write("&t=");
        if (token != null) {
            writer.write(token);
        }
        writer.write("&m=" + mode);
        if (mode == MODE_REGION_ID) {
            writer.write("&id=");
            writer.write(regionId.toString());
        } else if (mode == MODE_SMALLEST) {
            writer.write("&l=");
            writer.write(String.valueOf(loc));
        } else {
            // Locale.US keeps the %d digits ASCII whatever the device locale; the box goes out as
            // x,y,width,height.
            writer.write(String.format(Locale.US,"&r=%d,%d,%d,%d", box.getX(), box.getY(), box.getWidth(), box.getHeight()));
        }
        // One repeated c field per cached region lets the server confirm a held version instead of
        // sending the region again.
        for (Region region : cachedRegions) {
            RegionVersion version = new RegionVersion(region);
            writer.write("&c=");
            LOG.info("writing cached version %s for region %s", version.toString(), region);
            writer.write(version.toString());
        }
        writer.flush();
        writer.close();
        os.close();
        return connection;
    }

    /**
     * The reply holds a byte count of full regions, each read by Region.read, then a byte count of
     * RegionVersion records. Each version is checked against every cached region, and matches are
     * appended after the new regions. Example: counts 0 and 1, with the one version matching the
     * one cached region, give a list holding just that cached object.
     */
    private void parseResponse(HttpURLConnection connection) throws IOException {
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(connection.getInputStream()));
        int n = in.readByte();
        LOG.info("reading %d new regions", n);
        regionList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Region region = Region.read(in);
            LOG.info("read region %s of size %dx%d", region.getName(), region.getBoxWidth(), region.getBoxHeight());
            regionList.add(region);
        }
        n = in.readByte();
        LOG.info("reading %d cached regions", n);
        for (int i = 0; i < n; i++) {
            RegionVersion version = new RegionVersion();
            version.read(in);
            for (Region region : cachedRegions) {
                if (region.isCachedVersion(version)) {
                    LOG.info("read cached region %s of size %dx%d", region.getName(), region.getBoxWidth(), region.getBoxHeight());
                    regionList.add(region);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(List<Region> result) {
        if (result == null) {
            listener.loadRegionsFailed(error);
        } else {
            listener.loadRegionsSucceeded(result);
        }

    }
}
