/*
 * Builds user reports, writes them to a stream and reads them back, and submits them to a local
 * server. The round trips check that text, info properties and blobs survive, and that an
 * oversized state blob comes back empty while the other blobs are kept. Submission checks that the
 * server's ids are positive and grow, and that the stored report can be looked up by its id.
 */
package org.fenrenex.trailblazer.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Properties;

import org.fenrenex.trailblazer.server.LocalServer;
import org.junit.Test;

public class ReportTest {

	/**
	 * Every report shares the same text, info and blobs; only the state blob varies. The blob
	 * order after state is app log {1}, then {2}, an empty blob, and screenshot {3, 4}.
	 */
	private static Report report(byte[] state) {
		Properties info = new Properties();
		info.setProperty(Report.INFO_VERSION_NAME, "1.1.6");
		return Report.createReport(Report.TYPE_USER, "ann", "ann@mail.example", "fog stays", "details", info, state,
				new byte[] { 1 }, new byte[] { 2 }, new byte[0], new byte[] { 3, 4 });
	}

	private static Report roundTrip(Report report) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		report.write(new DataOutputStream(bytes));
		Report copy = new Report();
		copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return copy;
	}

	@Test
	public void reportsRoundTripAndSkipOversizedBlobs() throws Exception {
		Report copy = roundTrip(report(new byte[] { 9, 9 }));
		assertEquals("fog stays", copy.getSummary());
		assertEquals("1.1.6", copy.getInfoProperties().getProperty(Report.INFO_VERSION_NAME));
		assertArrayEquals(new byte[] { 9, 9 }, copy.getState());
		assertArrayEquals(new byte[] { 3, 4 }, copy.getScreenshot());

		// A 6 MiB state blob is read back as an empty array, while the small app log and
		// screenshot written after it still arrive intact.
		Report big = roundTrip(report(new byte[6 * 1024 * 1024]));
		assertEquals(0, big.getState().length);
		assertArrayEquals(new byte[] { 1 }, big.getAppLog());
		assertArrayEquals(new byte[] { 3, 4 }, big.getScreenshot());
	}

	@Test
	public void submittedReportsAreStoredAndGetTheServersId() throws Exception {
		// The local server is started before any submission, so the submitter has somewhere to
		// send reports.
		LocalServer.start();
		int id = new ReportSubmitter().submitReport(report(new byte[] { 5 }));
		assertTrue(id > 0);
		assertEquals("fog stays", LocalServer.getReport(id).getSummary());
		// A second report gets a larger id than the first.
		assertTrue(new ReportSubmitter().submitReport(report(new byte[0])) > id);
	}
}
