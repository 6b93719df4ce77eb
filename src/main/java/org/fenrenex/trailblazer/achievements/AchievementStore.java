/*
 * Keeps the user's achievements in memory and in a gzip-compressed file. Each achievement type has
 * its own hash map for equality lookups, and all achievements also go into a bounded collection
 * for queries by rectangle. add and removeAchievement change both structures together, so they
 * stay in step. The constructor starts a background load, and addAchievement and reset request a
 * background save, passing the store itself to the IO manager. Methods that touch the maps,
 * including load and save, are synchronized on the store.
 */
package org.fenrenex.trailblazer.achievements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.fenrenex.event.EventHelper;
import org.fenrenex.event.Subscription;
import org.fenrenex.io.BackgroundIOManager;
import org.fenrenex.io.Loadable;
import org.fenrenex.io.Savable;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.geometry.BoundedObjectCollection;
import org.fenrenex.trailblazer.geometry.Rect;
import org.fenrenex.trailblazer.region.EntityId;

public class AchievementStore implements Loadable, Savable {

	/**
	 * Called for each achievement passed to addAchievement after it is stored; entries read by
	 * load do not trigger it.
	 */
	public interface Listener {

		public void achievementAdded(Achievement achievement);
	}

	private final static long MAX_SAVE_DELAY = 1000;

	private static final G4ALogger LOG = G4ALogger.getLogger(AchievementStore.class,
			LogLevel.INFO);

	private final static short MAGIC = 0x2914;

	// file format version
	private final static short VERSION = 2;

	private BackgroundIOManager ioManager;

	private AchievementFactory factory = new AchievementFactory();

	// each achievement is in a map indexed by type
	private Map<Achievement, Achievement>[] achievements;

	// all achievements are added to a bounded achievement set
	private BoundedObjectCollection<Achievement> boundedAchievements;

	private EventHelper<Listener> eventHelper;

	private File file;

	public AchievementStore(File file) {
		this.file = file;
		this.ioManager = new BackgroundIOManager("Achievements");
		// The maps are indexed by achievement type, so every type the factory can create has a
		// slot.
		int count = factory.getTypeCount();
		this.achievements = new Map[count];
		for (int i = 0; i < count; i++) {
			this.achievements[i] = new HashMap<Achievement, Achievement>();
		}
		this.boundedAchievements = new BoundedObjectCollection<Achievement>();
		this.eventHelper = new EventHelper<Listener>(Listener.class);
		// Runs last, after both collections exist, because load fills them through add.
		loadInBackground();
	}

	public Subscription subscribe(Listener listener) {
		return eventHelper.subscribe(listener);
	}

	public AchievementFactory getAchievementFactory() {
		return factory;
	}

	/**
	 * An equal achievement already stored is replaced. The save request and the listener call are
	 * both made while the store's lock is held.
	 */
	public synchronized void addAchievement(Achievement achievement) {
		LOG.info("add  achievement: %s", achievement);
		LOG.info("ADDED %s WITH BBOX %s", achievement, achievement.getBoundingBox());
		// an equal existing achievement is replaced in the type map
		add(achievement);
		saveInBackground(MAX_SAVE_DELAY);
		this.eventHelper.getDelegate().achievementAdded(achievement);
	}

	private void add(Achievement achievement) {
		// HashMap.put keeps the original key object, so an equal achievement is removed first and
		// the key view holds the new one.
		achievements[achievement.getAchievementType()].remove(achievement);
		achievements[achievement.getAchievementType()].put(achievement, achievement);
		boundedAchievements.addEntity(achievement, achievement.getBoundingBox());
	}

	/**
	 * Returns the stored achievement equal to the argument; for medals that means the same region
	 * and kind, whatever the color.
	 */
	public synchronized Achievement getExistingAchievement(Achievement achievement) {
		return achievements[achievement.getAchievementType()].get(achievement);
	}

	public synchronized void removeAchievement(Achievement achievement) {
		achievements[achievement.getAchievementType()].remove(achievement);
		boundedAchievements.removeEntity(achievement);
	}

	public synchronized boolean hasAchievement(Achievement achievement) {
		boolean retval = false;
		Achievement existing = achievements[achievement.getAchievementType()].get(achievement);

		// True only when an equal achievement is stored and the argument would not improve on it.
		// For medals: stored SILVER and asked GOLD gives false, because GOLD should replace
		// SILVER; stored GOLD and asked SILVER gives true; equal colors give true, since neither
		// replaces the other.
		if (existing != null
				&& (existing.shouldReplace(achievement) || !achievement.shouldReplace(existing))) {
			retval = true;
		}

		LOG.debug("checking if user has achievement %s: %b", achievement, retval);
		return retval;
	}

	public synchronized List<Achievement> getOverlappingAchievements(Rect rect) {
		return boundedAchievements.getOverlappingEntities(rect);
	}

	public synchronized Set<EntityId> getAchievementRegionIds() {
		Set<EntityId> set = new HashSet<EntityId>();
		// Achievements without a region id are skipped.
		for (Achievement achievement : boundedAchievements.objectSet()) {
			EntityId entityId = achievement.getRegionId();
			if (entityId != null) {
				set.add(entityId);
			}
		}
		return set;
	}

	/**
	 * Returns the map's live key view, so it changes with later adds and removes; type must be
	 * below the factory's type count.
	 */
	public synchronized Set<Achievement> getAchievements(int type) {
		return this.achievements[type].keySet();
	}

	@Override
	public synchronized void load() throws IOException {
		LOG.info("LOADING ACHIEVEMENTS");
		if (!file.exists()) {
			LOG.warn("file %s does not exist", file);
			return;
		}
		FileInputStream fis = new FileInputStream(file);
		GZIPInputStream gis = new GZIPInputStream(fis);
		DataInputStream is = new DataInputStream(gis);
		try {
			short magic = is.readShort();
			if (magic != MAGIC) {
				throw new IOException("magic number mismatch, expected " + MAGIC + " but got "
						+ magic);
			}
			short version = is.readShort();
			if (version != VERSION) {
				throw new IOException("version mismatch, expected " + VERSION + " but got " + version);
			}
			// After the header comes a short type count, then for each type its id and entry count
			// as shorts, followed by that many records.
			int count = is.readShort();
			for (int i = 0; i < count; i++) {
				int type = is.readShort();
				int achievementsCount = is.readShort();
				LOG.info("LOADING %d achievements of type %d", achievementsCount, type);
				for (int j = 0; j < achievementsCount; j++) {
					// The stored type id picks the class to build, which then reads its own
					// fields; an unknown id makes the factory throw.
					Achievement achievement = factory.createAchievement(type);
					achievement.read(is);
					LOG.debug("LOADED ACHIEVEMENT: %s", achievement);
					// Uses add rather than addAchievement, so loading neither schedules a save nor
					// notifies listeners.
					add(achievement);
				}
			}
		} finally {
			is.close();
		}
	}

	@Override
	public synchronized void save() throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		GZIPOutputStream gos = new GZIPOutputStream(fos);
		DataOutputStream os = new DataOutputStream(gos);
		try {
			os.writeShort(MAGIC);
			os.writeShort(VERSION);
			// Writes every type slot, empty ones included, in index order, so each written type id
			// equals the map index that load passes to the factory.
			int count = achievements.length;
			os.writeShort(count);
			for (int type = 0; type < count; type++) {
				os.writeShort(type);
				int achievementsCount = achievements[type].size();
				os.writeShort(achievementsCount);
				LOG.info("saving %d achievements of type %d:", achievementsCount, type);
				for (Achievement achievement : achievements[type].values()) {
					LOG.debug("saving achievement %s", achievement);
					achievement.write(os);
				}
			}
		} finally {
			os.close();
		}
	}

	/**
	 * After the save the file holds zero entries for every type; listeners are not notified.
	 */
	public synchronized void reset() {
		for (int i = 0; i < achievements.length; i++) {
			achievements[i].clear();
			boundedAchievements.clear();
		}
		saveInBackground(MAX_SAVE_DELAY);
	}

	private Future<Void> loadInBackground() {
		return this.ioManager.loadInBackground(this);
	}

	private Future<Void> saveInBackground(long delay) {
		return this.ioManager.saveInBackground(this, delay);
	}
}
