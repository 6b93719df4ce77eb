/*
 * Serves map images as read-only PNG files through a content provider, caching each download in a
 * maps folder under the app's cache directory. openFile turns the URI's last segment into a cache
 * file name. When that file is missing or older than a minute, it fetches the image from
 * IMAGE_BASE_URL plus that segment, then returns a read-only descriptor for the file. The query,
 * insert, update and delete operations do nothing.
 */
package org.fenrenex.trailblazer.android.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.util.CRC64;

public class MapImageProvider extends ContentProvider {
	
	private static final String IMAGE_BASE_URL = System.getProperty("trailblazer.maps", "https://maps.example") + "/share/map";

	private static final G4ALogger LOG = G4ALogger.getLogger(MapImageProvider.class, LogLevel.INFO);
	
	private static final String MIME_PNG = "image/png";
	
	/**
	 * Prefers the external cache and falls back to the internal one when getExternalCacheDir
	 * returns null; mkdirs runs on every call so the folder exists again if the cache was cleared.
	 */
	private File getCacheDir() {
		Context context = getContext();
		File dir = context.getExternalCacheDir();
		if (dir == null)
			dir = context.getCacheDir();
		dir = new File(dir, "maps");
		dir.mkdirs();
		return dir;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		
		String fullName = uri.toString();
		// The substring keeps the leading slash and everything after it, so IMAGE_BASE_URL+name is
		// a full URL without adding a separator; everything before the last slash is dropped.
		String name = fullName.substring(fullName.lastIndexOf('/'));
		
		CRC64 crc64 = new CRC64();
		crc64.updateString(name);
		// The hex of a long gives a fixed-form file name, so characters from the segment's query
		// never reach the file system.
		String fileName = Long.toHexString(crc64.getValue());

		File file = new File(getCacheDir(), fileName);
		
		// 60000 ms: a cached file is reused only within one minute of its last write.
		if (!file.exists() || (System.currentTimeMillis() - file.lastModified() > 60000L)) {
			LOG.info("%s does not exist, downloading map", file);
			try {
				InputStream in = new URL(IMAGE_BASE_URL+name).openStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[16384];
				for(;;) {
					int length = in.read(buf, 0, buf.length);
					if (length == -1)
						break;
					out.write(buf, 0, length);
				}
				in.close();
				out.close();
				LOG.info("done loading image!");
			} catch (Exception e) {
				LOG.warn("Could not load shared image", e.getMessage());
				e.printStackTrace();
			}
		}
		// If the file was never created, open throws FileNotFoundException to the caller.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return MIME_PNG;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
