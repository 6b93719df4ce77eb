/*
 * Covers the background IO manager's load and delayed, merged saves, and IOUtil's compress, copy,
 * read and serialize round trips. It also checks that bit streams pack bits into bytes, using a
 * stream that counts the bytes read.
 */
package org.fenrenex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IOTest {

	@Test
	public void backgroundLoadAndCoalescedSave() throws Exception {
		BackgroundIOManager manager = new BackgroundIOManager("io-test");
		AtomicInteger loads = new AtomicInteger();
		AtomicInteger saves = new AtomicInteger();
		// get waits until the load has run.
		manager.loadInBackground(loads::incrementAndGet).get();
		Savable savable = saves::incrementAndGet;

		// Two saves asked for within the delay of 200 share one pending future, so the savable
		// runs once for both. The zero-delay save then runs it again, for 2 saves in all.
		Future<Void> first = manager.saveInBackground(savable, 200);
		Future<Void> second = manager.saveInBackground(savable, 200);
		assertSame(first, second);
		second.get();
		manager.saveInBackground(savable, 0).get();
		// Shut down only after every future has been waited on, so the counts below are final.
		manager.shutdown();

		assertEquals(1, loads.get());
		assertEquals(2, saves.get());
	}

	@Test
	public void ioUtilRoundTrips() throws Exception {
		byte[] data = new byte[50000];
		// Seeded random bytes, which do not shrink much under compression.
		new Random(1).nextBytes(data);

		assertArrayEquals(data, IOUtil.decompress(IOUtil.compress(data)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// copy returns the number of bytes it moved.
		assertEquals(data.length, IOUtil.copy(new ByteArrayInputStream(data), out));
		assertArrayEquals(data, out.toByteArray());
		assertArrayEquals(data, IOUtil.readFully(new ByteArrayInputStream(data)));
		byte[] head = new byte[10];
		// Fills only the 10-byte array, from the start of the stream.
		IOUtil.readFully(new ByteArrayInputStream(data), head);
		assertEquals(data[9], head[9]);
		// The text is read as UTF-8, so the two-byte ü comes back intact.
		assertEquals("text ü", IOUtil.readFullyToString(new ByteArrayInputStream("text ü".getBytes("UTF-8"))));

		List<String> list = new ArrayList<>(List.of("a", "b"));
		for (boolean zip : new boolean[] { false, true }) {
			// Plain and zipped forms must each read back as an equal list, using the same flag on
			// both sides.
			assertEquals(list, IOUtil.deserializeObject(IOUtil.serializeObject(list, zip), zip));
		}
	}

	@Test
	public void bitStreamsRoundTripAndBytesAreCounted() throws Exception {
		boolean[] bits = new boolean[21];
		Random random = new Random(2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BitOutputStream out = new BitOutputStream(bytes);
		for (int i = 0; i < bits.length; i++) {
			bits[i] = random.nextBoolean();
			out.writeBit(bits[i]);
		}
		out.flush();
		out.close();
		// 21 bits fill 2 bytes plus 5 bits of a third. flush writes the partial byte, so 3 bytes
		// result.
		assertEquals(3, bytes.size());

		TrackedInputStream tracked = new TrackedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		BitInputStream in = new BitInputStream(tracked);
		for (boolean bit : bits) {
			assertEquals(bit, in.readBit());
		}
		// Reading the 21 bits pulls exactly 3 bytes, after which the stream is at its end.
		assertEquals(3, tracked.getBytesRead());
		assertTrue(tracked.read() < 0);
	}
}
