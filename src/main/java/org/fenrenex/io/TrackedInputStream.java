/*
 * Wraps an input stream and counts the bytes actually delivered by read and skip.
 */
package org.fenrenex.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counting bytes read from an input stream.
 */
public class TrackedInputStream extends FilterInputStream {

	private long bytesRead;
	
	public TrackedInputStream(InputStream in) {
		super(in);
	}
	
	public long getBytesRead() {
		return bytesRead;
	}

	@Override
	public int read() throws IOException {
		int c = super.read();
		if (c >= 0) {
			bytesRead++;
		}
		return c;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		int i = super.read(b, off, len);
		// End of stream (-1) and empty reads leave the count unchanged.
		// FilterInputStream.read(byte[]) routes here, so those bytes are counted once.
		if (i > 0) {
			bytesRead += i;
		}
		return i;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		// Adds the amount actually skipped, which can be less than n.
		bytesRead += skipped;
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
