/*
 * Checks whether the installed app is older than the version the update server reports and, if so,
 * offers to open the store listing. checkVersion() uses the last-check time kept in the activity's
 * private preferences to decide whether to start a background task. That task fetches and parses
 * the server version off the main thread. Its result returns on the main thread to
 * checkVersion(SoftwareVersion), which records the check time and compares the versions. Fetch or
 * parse failures end the flow without any message to the user.
 */
package org.fenrenex.trailblazer.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.BuildConfig;
import org.fenrenex.trailblazer.R;
import org.fenrenex.util.SoftwareVersion;

public class VersionChecker {

	/**
	 * Minimum milliseconds between checks; at zero, any positive time since the last check starts
	 * a new one.
	 */
	private static final long CHECK_INTERVAL = 0L;

	private static final G4ALogger LOG = G4ALogger.getLogger(VersionChecker.class, LogLevel.INFO);

	private static final String LAST_CHECK_KEY = "lastVersionCheck";
	
	/**
	 * The base address comes from the trailblazer.updates system property when set, otherwise from
	 * a built-in default; the path is appended in both cases.
	 */
	private static final String VERSION_URL = System.getProperty("trailblazer.updates", "https://updates.example") + "/app/version";

	private Activity activity;

	public VersionChecker(final Activity activity) {
		this.activity = activity;
	}

	public void checkVersion() {
		LOG.info("checking version");
		// Defaults to 0 when no check has been recorded, so the first call always fetches.
		long lastCheck = activity.getPreferences(Context.MODE_PRIVATE).getLong(LAST_CHECK_KEY, 0);
		if (System.currentTimeMillis() - lastCheck > CHECK_INTERVAL) {
			LOG.info("time for a new version check");
			final CheckVersionTask task = new CheckVersionTask(this);
			task.execute();
		}
	}

	void checkVersion(final SoftwareVersion serverVersion) {
		LOG.info("checking app version %s against server version %s", BuildConfig.VERSION_NAME, serverVersion);
		// write the current time to prefs
		final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_CHECK_KEY, System.currentTimeMillis());
		editor.apply();

		SoftwareVersion appVersion;
		try {
			// An unparsable build version name is rethrown unchecked, which ends the comparison.
			appVersion = new SoftwareVersion(BuildConfig.VERSION_NAME);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		if (appVersion.compareTo(serverVersion) < 0) {
			LOG.info("app version too old");
			// Hide key "version" without reset, so a user who ticks the checkbox keeps that choice
			// for every later prompt.
			final TrailblazerDialog dialog = new TrailblazerDialog(activity, "version", false);
			dialog.setTitle(R.string.version_dialog_title);
			dialog.setMessage(R.string.version_dialog_message);
			dialog.setNegative(R.string.version_dialog_negative);
			dialog.setPositive(R.string.version_dialog_positive);
			dialog.setDialogOnClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts: it tries the store app's market URI first and
					// falls back to the web listing when no activity can handle that intent.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.fenrenex.trailblazer.prod")));
						} catch (ActivityNotFoundException anfe) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.fenrenex.trailblazer.prod")));
						}
					}
				}
			});
			dialog.show();
		} else {
			LOG.info("app version new enough");
		}
	}

	static class CheckVersionTask extends AsyncTask<Void, Void, SoftwareVersion> {

		/**
		 * A weak reference keeps the pending task from holding the checker, and through it the
		 * activity, alive; if the checker is collected, the result is dropped.
		 */
		private WeakReference<VersionChecker> versionChecker;

		private Exception error;

		public CheckVersionTask(final VersionChecker versionChecker) {
			this.versionChecker = new WeakReference<VersionChecker>(versionChecker);
		}

		@Override
		protected SoftwareVersion doInBackground(final Void... voids) {
			try {
				final URL url = new URL(VERSION_URL);
				final HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				// Only the first line of the response is used, trimmed, as the version string.
				final BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				final String line = in.readLine();
				LOG.info("version line read: %s", line);
				in.close();
				if (line == null) {
					throw new IOException("empty answer");
				}
				return new SoftwareVersion(line.trim());
			} catch (MalformedURLException mue) {
				LOG.err("URL malformed", mue);
				throw new RuntimeException(mue);
			} catch (IOException | ParseException ex) {
				LOG.warn("error", ex);
				error = ex;
				return null;
			}
		}

		public Exception getError() {
			return error;
		}

		@Override
		protected void onPostExecute(SoftwareVersion version) {
			LOG.info("post execute: %s", version);
			// Null means the fetch failed, so no timestamp is written and no dialog is shown.
			if (version != null) {
				final VersionChecker checker = versionChecker.get();
				if (checker != null) {
					checker.checkVersion(version);
				}
			}

		}

	}
}
