/*
 * Holds all POIs of one region as a single database row, keyed by the region's entity id and type.
 * setPoiList turns a list into a gzip-compressed blob with a leading count, and getPoiList decodes
 * the blob into new Poi objects. calcChecksum derives a CRC32 over the region key, the count and
 * the blob.
 */
package org.fenrenex.trailblazer.poi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.fenrenex.database.Table;
import org.fenrenex.trailblazer.region.EntityId;

@Table(version = 1)
public class RegionPoi {
	
	private Integer id;
	
	private long regionEntityId;
	
	private int regionEntityType;
	
	private int poiCount;
	
	/**
	 * Compressed blob: an int count followed by the output of each Poi's own write method.
	 */
	private byte[] pois;
	
	private long checksum;
	
	public RegionPoi(EntityId regionEntityId) {
		this.regionEntityId = regionEntityId.getEntityId();
		this.regionEntityType = regionEntityId.getEntityType();
	}
	
	public RegionPoi() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public EntityId getRegionId() {
		return new EntityId(regionEntityId, regionEntityType);
	}

	public int getPoiCount() {
		return poiCount;
	}

	public byte[] getPois() {
		return pois;
	}
	
	public void setPois(byte[] pois) {
		this.pois = pois;
	}
	
	public void setPoiList(List<Poi> poiList) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(bos);
			DataOutputStream dos = new DataOutputStream(gzos);
			// poiCount is set here as well, so the field and the count inside the blob agree after
			// this call.
			poiCount = poiList.size();
			dos.writeInt(poiCount);
			for (int i = 0; i < poiCount; i++) {
				poiList.get(i).write(dos);
			}
			dos.close();
			gzos.finish();
			// The bytes are taken after the streams are closed and finished, so the gzip trailer
			// is included.
			pois = bos.toByteArray();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		
	}
	
	public List<Poi> getPoiList() {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(pois);
			GZIPInputStream gzis = new GZIPInputStream(bis);
			DataInputStream dis = new DataInputStream(gzis);
			// poiCount is refreshed from the blob, so after this call it matches the decoded list
			// even for a row that only had pois set.
			poiCount = dis.readInt();
			List<Poi> poiList = new ArrayList<>();
			for (int i = 0; i < poiCount; i++) {
				Poi poi = new Poi();
				poi.read(dis);
				poiList.add(poi);
			}
			return poiList;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	public long getChecksum() {
		return checksum;
	}

	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	/**
	 * CRC32's update(int) uses only the low 8 bits of its argument, so the entity type, each
	 * 32-bit half of the id and the count each add one byte, followed by the whole blob. pois must
	 * be set first.
	 */
	public void calcChecksum() {
		Checksum crc32 = new CRC32();
		crc32.update(regionEntityType);
		crc32.update((int) regionEntityId);
		crc32.update((int) (regionEntityId >> 32));
		crc32.update(poiCount);
		crc32.update(pois, 0, pois.length);
		this.checksum = crc32.getValue();
	}

	@Override
	public String toString() {
		// pois must be non-null here, since its length is read.
		return "RegionPois[id=" + id + 
				", regionEntityId=" + regionEntityId +
				", regionEntityType=" + regionEntityType +
				", poiCount=" + poiCount +
				", pois=" + pois.length +
				", checksum=" + checksum + "]";
	}
}
