/*
 * Fetches the image for one Poi over HTTP on a background thread and hands the decoded Bitmap to a
 * Listener on the UI thread. doInBackground builds the URL from the configured prefix and the
 * Poi's id. It returns null on a 404, on any other non-200 status, on an undecodable body and on
 * an I/O error. onPostExecute calls the listener only when a Bitmap came back.
 */
package org.fenrenex.trailblazer.android.poi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.poi.Poi;
import org.fenrenex.trailblazer.region.EntityId;

public class DownloadPoiImageTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Called on the UI thread, and only with a successfully decoded image, never with null.
     */
    public interface Listener {
        void imageLoaded(Poi poi, Bitmap image);
    }

    private static final G4ALogger LOG = G4ALogger.getLogger(DownloadPoiImageTask.class, LogLevel.INFO);

    private Poi poi;

    private Listener listener;

    /**
     * Taken from the system property trailblazer.poi-images when set, otherwise from a default
     * host; the Poi id's string form is appended as the id query value.
     */
    private static final String URL_PREFIX = System.getProperty("trailblazer.poi-images", "https://poi-images.example") + "/app/image?id=";

    public DownloadPoiImageTask(Poi poi, Listener listener) {
        this.poi = poi;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            EntityId poiId = poi.getPoiId();
            URL imageUrl = new URL(URL_PREFIX + poiId);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            int responseCode = connection.getResponseCode(); // Get the response code (200 OK, 404 Not Found, etc.)

            // A missing image is logged at info rather than warn and yields null, so onPostExecute
            // skips the listener.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                LOG.info("image not found for poi %s", poiId);
                return null;
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                // decodeStream returns null when the response bytes are not a decodable image.
                if (bm == null) {
                    LOG.warn("POI image could not be decoded from %s", imageUrl);
                    return null;
                }
                LOG.info("POI image loaded from %s, width=%d, height=%d, size=%d bytes",
                        imageUrl, bm.getWidth(), bm.getHeight(), bm.getByteCount());
                return bm;
            }
            else  {
                LOG.warn("request for poi image failed: %d = %s", responseCode, connection.getResponseMessage());
                return null;
            }
        } catch (MalformedURLException e) {
            LOG.warn("POI image loading failed", e);
            return null;
        } catch (IOException e) {
            LOG.warn("POI image loading failed", e);
            return null;
        }

    }

    @Override
    protected void onPostExecute(Bitmap image) {
        // null is the result of every failure path in doInBackground, so a null check alone tells
        // success from failure.
        if (image != null) {
            listener.imageLoaded(poi, image);
        }
    }
}
