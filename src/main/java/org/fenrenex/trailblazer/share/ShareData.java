/*
 * Holds the shareable progress snapshot for one region and turns it into a compact URL-safe string
 * and back. setTier derives the quadtree grid (origin, size, resolution) from the region's box and
 * the tier, and read uses that grid to build the trees before filling them from the stream. encode
 * writes a version byte, a packed tier-and-medal byte, seven 16-bit counts and the two trees, then
 * deflates and Base64-encodes the result. decode must run on an instance made for the same region,
 * since the tier check and tree geometry both come from that region.
 */
package org.fenrenex.trailblazer.share;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.achievements.MedalColor;
import org.fenrenex.trailblazer.quadtree.VisibilityQuadTree;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.util.Base64;

public class ShareData {

	private static final int VERSION = 1;

	private static final G4ALogger LOG = G4ALogger.getLogger(ShareData.class, LogLevel.INFO);
	
	private int tier;

	private int originX;

	private int originY;

	private int size;

	private int resolution;

	private MedalColor areaMedalColor;

	private MedalColor poiMedalColor;

	private int totalPoi;

	private int acceptedPoi;

	private int discoveredPoi;

	private int rejectedPoi;

	private VisibilityQuadTree visibilityTree;

	private VisibilityQuadTree accessibilityTree;

	private int viableSectors;

	private int discoveredSectors;

	private int inaccessibleSectors;

	/**
	 * transient keeps the region out of default Java serialization; it is never part of the
	 * encoded string either, so decode takes it from the constructor.
	 */
	private final transient Region region;

	public ShareData(Region region) {
		this.region = region;
		// Starts at the last, finest tier, but leaves origin, size and resolution at zero until
		// setTier is called.
		this.tier = region.getTierCount() - 1;
	}

	public Region getRegion() {
		return region;
	}

	public void setTier(int tier) {
		this.tier = tier;
		// The last tier gives the region resolution itself and each coarser tier doubles it, as in
		// RegionVisibilityMaps. The masks below assume the region resolution is a power of two.
		int baseSize = region.getResolution() << 7;
		// With region resolution 16 and 4 tiers, tier 1 gives 16 << 2 = 64, while baseSize is 16
		// << 7 = 2048 at every tier.
		resolution = region.getResolution() << (region.getTierCount() - tier - 1);

		int base_mask = ~(baseSize - 1);
		// Left and top snap down to a multiple of baseSize: 3000 becomes 2048 and 1000 becomes 0.
		this.originX = region.getBoxLeft() & base_mask;
		this.originY = region.getBoxTop() & base_mask;

		// Right and bottom snap up to a multiple: 7000 becomes 8192 and 2500 becomes 4096.
		int fullX = (region.getBoxRight() + baseSize - 1) & base_mask;
		int fullY = (region.getBoxBottom() + baseSize - 1) & base_mask;

		// The square side is the larger span: max(8192 - 2048, 4096 - 0) = 6144.
		this.size = Math.max(fullX - originX, fullY - originY);

	}

	public int getTier() {
		return tier;
	}

	public VisibilityQuadTree createQuadTree() {
		LOG.info("createQuadTree, size=%d, resolution=%d", size, resolution);
		// Uses whatever geometry the last setTier left; each call returns a new tree.
		return new VisibilityQuadTree(originX, originY, size, resolution, true);
	}

	public MedalColor getAreaMedalColor() {
		return areaMedalColor;
	}

	public MedalColor getPoiMedalColor() {
		return poiMedalColor;
	}

	public void setAreaMedalColor(MedalColor areaMedalColor) {
		this.areaMedalColor = areaMedalColor;
	}

	public void setPoiMedalColor(MedalColor poiMedalColor) {
		this.poiMedalColor = poiMedalColor;
	}

	public VisibilityQuadTree getVisibilityTree() {
		return visibilityTree;
	}

	public void setVisibilityTree(VisibilityQuadTree visibilityTree) {
		this.visibilityTree = visibilityTree;
	}

	public VisibilityQuadTree getAccessibilityTree() {
		return accessibilityTree;
	}

	public void setAccessibilityTree(VisibilityQuadTree accessibilityTree) {
		this.accessibilityTree = accessibilityTree;
	}

	public void setPoiStats(int totalPoi, int acceptedPoi, int discoveredPoi, int rejectedPoi) {
		this.totalPoi = totalPoi;
		this.acceptedPoi = acceptedPoi;
		this.discoveredPoi = discoveredPoi;
		this.rejectedPoi = rejectedPoi;
	}

	public int getTotalPoi() {
		return totalPoi;
	}

	public int getAcceptedPoi() {
		return acceptedPoi;
	}

	public int getDiscoveredPoi() {
		return discoveredPoi;
	}

	public int getRejectedPoi() {
		return rejectedPoi;
	}

	public void setSectorStats(int viableSectors, int discoveredSectors, int inaccessibleSectors) {
		this.viableSectors = viableSectors;
		this.discoveredSectors = discoveredSectors;
		this.inaccessibleSectors = inaccessibleSectors;
	}

	public int getViableSectors() {
		return viableSectors;
	}

	public int getDiscoveredSectors() {
		return discoveredSectors;
	}

	public int getInaccessibleSectors() {
		return inaccessibleSectors;
	}

	public String encode() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
			DeflaterOutputStream deflaterOutput = new DeflaterOutputStream(out, deflater);
			DataOutputStream dataOutput = new DataOutputStream(deflaterOutput);
			write(dataOutput);
			// Closing the data stream flushes its bytes into the deflater and completes the
			// compressed stream before the buffer is read.
			dataOutput.close();
			deflaterOutput.finish();
			byte[] data = out.toByteArray();
			// URL-safe Base64 lets the result be placed in URLs.
			return Base64.encodeUrl(data);
		} catch (IOException e) {
			// Only an in-memory buffer is written, and any IOException is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public void decode(String data) throws IOException {
		// Reverses encode and overwrites every field and both trees; malformed or truncated input
		// surfaces as an IOException from the inflater or readers.
		byte[] bytes = Base64.decode(data);
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		InflaterInputStream dis = new InflaterInputStream(bis);
		DataInputStream data_in = new DataInputStream(dis);
		read(data_in);
	}

	private void write(DataOutputStream out) throws IOException {

		// write(int) keeps only the low 8 bits.
		out.write(VERSION);

		// Packed byte: tier in bits 0-2, area medal ordinal + 1 in bits 3-4 and POI medal ordinal
		// + 1 in bits 5-6, with 0 meaning no medal. Tier 2 with area ordinal 1 and no POI medal
		// gives 2 | 2 << 3 = 18, and the fields stay apart only for tiers 0-7 and ordinals 0-2.
		int byte1 = tier;
		if (areaMedalColor != null)
			byte1 |= (areaMedalColor.ordinal() + 1) << 3;
		if (poiMedalColor != null)
			byte1 |= (poiMedalColor.ordinal() + 1) << 5;
		out.write(byte1);

		// writeShort keeps the low 16 bits and readShort sign-extends, so each count round-trips
		// only within -32768 to 32767.
		out.writeShort(totalPoi);
		out.writeShort(acceptedPoi);
		out.writeShort(discoveredPoi);
		out.writeShort(rejectedPoi);

		out.writeShort(viableSectors);
		out.writeShort(discoveredSectors);
		out.writeShort(inaccessibleSectors);

		// Both trees must be set before encode, and read expects them in this order.
		visibilityTree.writeData(out);
		accessibilityTree.writeData(out);
	}

	private void read(DataInputStream in) throws IOException {
		// version byte, skipped
		in.read();

		int byte1 = in.read();
		if (byte1 < 0) {
			throw new IOException("unexpected end of share data");
		}
		// The low three bits give the tier, so 18 decodes to tier 2, area ordinal 1 and no POI
		// medal.
		int decodedTier = byte1 & 7;
		// Checked before setTier, which shifts by the tiers above this one.
		if (decodedTier >= region.getTierCount()) {
			throw new IOException("invalid tier in share data: " + decodedTier);
		}
		setTier(decodedTier);
		// Two-bit medal code: 0 clears the medal and n picks MedalColor.VALUES[n - 1].
		int win = (byte1 >> 3) & 3;
		if (win > 0) {
			areaMedalColor = MedalColor.VALUES[win - 1];
		} else {
			areaMedalColor = null;
		}
		win = (byte1 >> 5) & 3;
		if (win > 0) {
			poiMedalColor = MedalColor.VALUES[win - 1];
		} else {
			poiMedalColor = null;
		}

		totalPoi = in.readShort();
		acceptedPoi = in.readShort();
		discoveredPoi = in.readShort();
		rejectedPoi = in.readShort();

		viableSectors = in.readShort();
		discoveredSectors = in.readShort();
		inaccessibleSectors = in.readShort();

		// Each tree gets the geometry setTier just computed for the decoded tier, then is filled
		// and checked with verify.
		visibilityTree = createQuadTree();
		visibilityTree.readData(in);
		visibilityTree.verify();
		
		accessibilityTree = createQuadTree();
		accessibilityTree.readData(in);
		accessibilityTree.verify();

	}

	/**
	 * The sector counts are not part of this text.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ShareData[");
		b.append("region=");
		b.append(region);
		b.append(", tier=");
		b.append(tier);
		b.append(", originX=");
		b.append(originX);
		b.append(", originY=");
		b.append(originY);
		b.append(", size=");
		b.append(size);
		b.append(", resolution=");
		b.append(resolution);
		b.append(", areaMedal=");
		b.append(areaMedalColor);
		b.append(", poiMedal=");
		b.append(poiMedalColor);
		b.append(", poiStats=");
		b.append(totalPoi);
		b.append(",");
		b.append(acceptedPoi);
		b.append(",");
		b.append(discoveredPoi);
		b.append(",");
		b.append(rejectedPoi);
		b.append(", visibilityTree=\n");
		b.append(visibilityTree);
		b.append(", accessibilityTree=\n");
		b.append(accessibilityTree);		
		b.append("]");
		return b.toString();
	}

}
