/*
 * Appends formatted log lines to a file in the app's cache directory, echoes them to the Android
 * log, and keeps up to five gzip-compressed archives of earlier files. The constructor archives
 * any file left from before and opens the file for appending. logLine flushes every line; once the
 * file passes 4 MiB, it closes the writer, shifts the archives and starts a new file. writeHistory
 * and writeHistoryFiles copy the archives, oldest first, and then the current file into a caller's
 * writer.
 */
package org.fenrenex.trailblazer.android.log;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.fenrenex.logging.DefaultFormatter;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogFormatter;
import org.fenrenex.logging.LogHandler;
import org.fenrenex.logging.LogLevel;

public class PersistentLogHandler implements LogHandler {

	private static final String TAG = "TRAIL/LOG";

	/**
	 * 4 MiB, checked only every 100 lines, so the file can grow somewhat past this before it
	 * rotates.
	 */
	private static final long MAX_LOG_SIZE = 4 * 1024 * 1024;

	/**
	 * Archives are named with suffixes .0.gz (newest) up to .4.gz (oldest).
	 */
	private static final int MAX_ARCHIVES = 5;

	private static final G4ALogger LOG = G4ALogger.getLogger(PersistentLogHandler.class, LogLevel.INFO);

	private Writer writer;

	/**
	 * Counts lines written since construction and is not reset on rotation; it only decides when
	 * the size check runs.
	 */
	private int lineCount;

	private LogFormatter formatter;

	private String tag;

	private File file;

	public static void flushDefaultHandler() {
		LogHandler defaultHandler = G4ALogger.getDefaultHandler();
		if (defaultHandler instanceof PersistentLogHandler) {
			try {
				((PersistentLogHandler) defaultHandler).writer.flush();
			} catch (IOException e) {
				Log.w(TAG, e);
				e.printStackTrace();
			}
		}
	}

	public PersistentLogHandler(Context context, String fileName, String tag) {
		this.tag = tag;
		this.formatter = new DefaultFormatter();

		file = getFile(context, fileName);
		LOG.info("logging to %s", file);
		// A file left from an earlier run is archived first, so each handler starts with an empty
		// file.
		if (file.exists()) {
			rotate();
		}
		open();
	}

	public static File getFile(Context context, String fileName) {
		File dir = context.getExternalCacheDir();
		// Without external storage, the internal cache dir holds the log. Otherwise the log file
		// and its five archive names are deleted from the internal cache dir, so the logs exist in
		// only one place.
		if (dir == null) {
			dir = context.getCacheDir();
			LOG.info("no external cache dir");
		} else {
			File oldCacheDir = context.getCacheDir();

			File file = new File(oldCacheDir, fileName);
			file.delete();
			file = new File(oldCacheDir, fileName + ".0.gz");
			file.delete();
			file = new File(oldCacheDir, fileName + ".1.gz");
			file.delete();
			file = new File(oldCacheDir, fileName + ".2.gz");
			file.delete();
			file = new File(oldCacheDir, fileName + ".3.gz");
			file.delete();
			file = new File(oldCacheDir, fileName + ".4.gz");
			file.delete();
		}

		return new File(dir, fileName);
	}

	@Override
	public LogFormatter getFormatter() {
		return formatter;
	}

	private void rotate() {
		Log.i(TAG, "rotating " + file);

		File target = null;
		// Walks from oldest to newest: .4.gz is deleted, and each other existing .i.gz is renamed
		// to target, which holds the archive one step older (.(i+1).gz). This frees .0.gz.
		for (int i = MAX_ARCHIVES - 1; i >= 0; i--) {
			File next = getArchive(i);
			if (next.exists()) {
				if (i == MAX_ARCHIVES - 1) {
					next.delete();
				} else {
					next.renameTo(target);
				}
			}
			target = next;
		}

		try {
			// Compresses the current file into .0.gz and then deletes it. On an IOException the
			// file stays in place and the warning goes only to the Android log.
			File archive = getArchive(0);
			Log.i(TAG, "archiving to " + archive);
			FileInputStream in = new FileInputStream(file);
			FileOutputStream out = new FileOutputStream(archive);
			GZIPOutputStream zipped = new GZIPOutputStream(out);

			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				zipped.write(buffer, 0, read);
			}
			zipped.close();
			in.close();
			file.delete();
		} catch (IOException e) {
			Log.w(TAG, "could not rotate or archive file", e);
		}
	}

	private void open() {
		try {
			// Append mode keeps existing content. On failure only a warning is logged; if no
			// writer was ever opened, writer stays null and logLine drops lines.
			writer = new BufferedWriter(new FileWriter(file, true));
		} catch (IOException e) {
			LOG.warn("could not open log file", e);
		}
	}

	private File getArchive(int number) {
		return getArchive(file, number);
	}

	private static File getArchive(File logFile, int number) {
		// For example, a log at /cache/trail.log and number 2 gives /cache/trail.log.2.gz.
		return new File(logFile.getPath() + "." + number + ".gz");
	}

	@Override
	public void log(G4ALogger source, LogLevel level, String message, Throwable problem) {
		String line = getFormatter().format(source, level, message, problem);
		Log.i(tag, line);
		logLine(line);
	}

	protected synchronized void logLine(String line) {
		if (writer != null) {
			try {
				writer.write(line);
				writer.write('\n');
				writer.flush();
				// The size is checked when lineCount is 0, 100, 200 and so on, that is on the
				// first line and every 100th after it.
				if (lineCount % 100 == 0) {
					if (file.length() > MAX_LOG_SIZE) {
						forceRotate();
					}
				}
				lineCount++;
			} catch (IOException e) {
				Log.w(TAG, "error logging " + line, e);
			}
		}
	}

	/**
	 * Closing flushes and releases the file before rotate compresses and deletes it; open then
	 * creates a new empty file under the same name.
	 */
	public void forceRotate() throws IOException {
		writer.close();
		rotate();
		open();
	}

	/**
	 * Closing first puts every buffered line on disk before the files are read; open() then
	 * appends to the same file, also when reading them fails.
	 */
	public synchronized void writeHistory(Writer writer) throws IOException {
		if (this.writer == null) {
			writer.write("no log file\n");
		} else {
			this.writer.close();
			try {
				writeHistoryFiles(writer, file);
			} finally {
				open();
			}
		}
	}

	public static void writeHistoryFiles(Writer writer, File logFile) throws IOException {
		char[] buffer = new char[16 * 1024];

		// Counting down from 4 outputs archives oldest to newest, each preceded by its file name
		// and last-modified time; the current file comes last under the "current:" header.
		for (int i = MAX_ARCHIVES - 1; i >= 0; i--) {
			File file = getArchive(logFile, i);
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				GZIPInputStream zipped = new GZIPInputStream(in);
				Reader reader = new InputStreamReader(zipped);
				writer.write('\n');
				writer.write(file.getName());
				writer.write(" - ");
				writer.write(String.valueOf(new Date(file.lastModified())));
				writer.write(":\n");
				int read;
				while ((read = reader.read(buffer)) > 0) {
					writer.write(buffer, 0, read);
				}
				reader.close();
			}
		}

		writer.write("current:\n");
		FileReader reader = new FileReader(logFile);
		BufferedReader in = new BufferedReader(reader);
		int read;
		while ((read = in.read(buffer)) > 0) {
			writer.write(buffer, 0, read);
		}
		in.close();
	}
}
