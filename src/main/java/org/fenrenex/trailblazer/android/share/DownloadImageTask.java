/*
 * Loads the region's share image off the UI thread and shows it in an ImageView. doInBackground
 * reads the bitmap through the context's ContentResolver from the content URI that SharingDialog
 * builds for the given size. onPostExecute then sets the result, which leaves the view empty when
 * loading failed and the bitmap is null.
 */
package org.fenrenex.trailblazer.android.share;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final G4ALogger LOG = G4ALogger.getLogger(DownloadImageTask.class, LogLevel.INFO);

	private ImageView imageView;
	
	private int size;

	public DownloadImageTask(ImageView imageView, int size) {
		this.imageView = imageView;
		this.size = size;
	}

	protected Bitmap doInBackground(String... urls) {
		String url = urls[0];
		LOG.info("doInBackground: %s", url);
		Bitmap bitmap = null;
		try {
			ContentResolver contentResolver = imageView.getContext().getContentResolver();
			Uri uri = SharingDialog.createShareImageContentUri(imageView.getContext(), size);
				
			InputStream in = contentResolver.openInputStream(uri);
			// openInputStream may return null; turning that into an IOException sends it to the
			// same catch as other failures, so bitmap stays null.
			if (in == null)
				throw new IOException("could not open uri: "+uri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			LOG.info("done loading image!");
		} catch (Exception e) {
			LOG.warn("Could not load shared image", e.getMessage());
			e.printStackTrace();
		}
		return bitmap;
	}

	protected void onPostExecute(Bitmap result) {
		imageView.setImageBitmap(result);
	}

}
