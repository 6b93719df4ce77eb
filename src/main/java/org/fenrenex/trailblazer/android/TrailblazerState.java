/*
 * Holds the app-wide objects (world map, accessibility map, achievement and POI state stores,
 * region tracker and cache, settings, localiser, POI resources, position tracker, sound player) in
 * one static instance that other classes fetch through getInstance. The context constructor builds
 * the persisted stores on files in the app's files directory and creates the trackers in
 * dependency order. save and load persist only the active region and its tier in a private file.
 * initInstance must run before any getInstance caller, and each call replaces the earlier
 * instance.
 */
package org.fenrenex.trailblazer.android;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.achievements.AchievementStore;
import org.fenrenex.trailblazer.android.debug.TrackerInfo;
import org.fenrenex.trailblazer.android.layer.LayerSettings;
import org.fenrenex.trailblazer.android.location.PositionTracker;
import org.fenrenex.trailblazer.android.map.CameraController;
import org.fenrenex.trailblazer.android.poi.PoiResources;
import org.fenrenex.trailblazer.android.region.RegionCache;
import org.fenrenex.trailblazer.android.region.RegionTracker;
import org.fenrenex.trailblazer.android.settings.Settings;
import org.fenrenex.trailblazer.android.sound.SoundPlayer;
import org.fenrenex.trailblazer.locale.TrailblazerLocalizer;
import org.fenrenex.trailblazer.poi.PoiStateStore;
import org.fenrenex.trailblazer.region.Region;
import org.fenrenex.trailblazer.worldmap.AccessibilityMap;
import org.fenrenex.trailblazer.worldmap.FileNodeStore;
import org.fenrenex.trailblazer.worldmap.WorldMap;

public class TrailblazerState {

	private static final G4ALogger LOG = G4ALogger.getLogger(TrailblazerState.class, LogLevel.INFO);
	
	/**
	 * Names of files in the app's private files directory; ACTIVE_REGION_FILE is the one written
	 * and read by save and load.
	 */
	public final static String WORLD_FILE = "world.dat";
	public final static String ACCESSIBILITY_FILE = "accessibility.dat";
	public final static String ACHIEVEMENTS_FILE = "achievements.dat";
	public final static String ACTIVE_REGION_FILE ="active-region.dat";
	public final static String REGION_INFO_FILE = "region-info.dat";
	public final static String POI_STATE_FILE = "poi-state.dat";
	

	/**
	 * Null until initInstance runs; getInstance returns it as is.
	 */
	private static TrailblazerState trailblazerState;
	
	public static TrailblazerState getInstance() {
		return trailblazerState;
	}
	
	public static void initInstance(Context context) {
		trailblazerState = new TrailblazerState(context);
	}
	
	private TrackerInfo trackerInfo = new TrackerInfo();
	
	private WorldMap worldMap;

	private AccessibilityMap accessibilityMap;
	private AchievementStore achievementStore;
	private PoiStateStore poiStateStore;
	private RegionTracker regionTracker;
	private RegionCache regionCache;
	private Settings settings;
	private LayerSettings layerSettings;
	private TrailblazerLocalizer trailblazerLocalizer;
	private PoiResources poiResources;

	private File cacheDir;
	
	private PositionTracker positionTracker;
	private CameraController cameraController;
	private SoundPlayer soundPlayer;
	
	public TrailblazerState(Context context) {
		try {
			// Resolved before the stores are built because regionCache is given this directory.
			cacheDir = getCacheDir(context);
			File filesDir = context.getFilesDir();
			
			// Any IOException from building these is rethrown unchecked, so a constructed instance
			// always has all of these fields set.
			worldMap = new WorldMap(new FileNodeStore(new File(filesDir, TrailblazerState.WORLD_FILE)));
			accessibilityMap = new AccessibilityMap(new File(filesDir, TrailblazerState.ACCESSIBILITY_FILE));
			achievementStore = new AchievementStore(
					new File(filesDir, TrailblazerState.ACHIEVEMENTS_FILE));
			poiStateStore = new PoiStateStore(
					new File(filesDir, TrailblazerState.POI_STATE_FILE));	
			
			// When the tracker receives this, the map and store fields are set, but regionCache,
			// settings and the later fields are still null.
			regionTracker = new RegionTracker(this);
			regionCache = new RegionCache(cacheDir);
			settings = new Settings(context);
			layerSettings = new LayerSettings(context);
			trailblazerLocalizer = new TrailblazerLocalizer(Locale.getDefault());
			poiResources = new PoiResources(context);
			// Needs the tracker created above, just as soundPlayer needs settings.
			positionTracker = new PositionTracker(regionTracker);
			soundPlayer = new SoundPlayer(context, settings);
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sets only the three given objects and the tracker; the other fields stay null on a state
	 * built this way.
	 */
	public TrailblazerState(WorldMap worldMap,
			AccessibilityMap accessibilityMap,
			AchievementStore achievementStore) {
		this.worldMap = worldMap;
		this.accessibilityMap = accessibilityMap;
		this.achievementStore = achievementStore;
		this.regionTracker = new RegionTracker(this);
	}
	
	/**
	 * Prefers external cache storage when the context reports one that exists as a directory, and
	 * otherwise, including when it returns null, falls back to the internal cache directory.
	 */
	private File getCacheDir(Context context) {
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null || !cacheDir.exists() ||
				!cacheDir.isDirectory()) {
			cacheDir = context.getCacheDir();
		}
		
		return cacheDir;
	}
	
	public WorldMap getWorldMap() {
		return worldMap;
	}
	
	public AccessibilityMap getAccessibilityMap() {
		return accessibilityMap;
	}
	
	public RegionTracker getRegionTracker() {
		return regionTracker;
	}
	
	public AchievementStore getAchievementStore() {
		return achievementStore;
	}
	
	public PoiStateStore getPoiStateStore() {
		return poiStateStore;
	}
	
	public RegionCache getRegionCache() {
		return regionCache;
	}
	
	public Settings getSettings() {
		return settings;
	}
	
	public LayerSettings getLayerSettings() {
		return layerSettings;
	}
	
	public TrailblazerLocalizer getTrailblazerLocalizer() {
		return trailblazerLocalizer;
	}
	
	public PoiResources getPoiResources() {
		return poiResources;
	}
	
	public PositionTracker getPositionTracker() {
		return positionTracker;
	}
	
	/**
	 * Only place cameraController is assigned, so getCameraController returns null until this is
	 * called.
	 */
	public void setCameraController(CameraController cameraController) {
		this.cameraController = cameraController;
	}
	
	public CameraController getCameraController() {
		return cameraController;
	}
	
	public SoundPlayer getSoundPlayer() {
		return soundPlayer;
	}
	
	public TrackerInfo getTrackerInfo() {
		return trackerInfo;
	}
	
	public boolean isActiveRegion() {
		return regionTracker.isActiveRegion();
	}
	
	public void clearActiveRegion() {
		regionTracker.clearActiveRegion();
	}
	
	public Region getActiveRegion() {
		return regionTracker.getActiveRegion();
	}

	public void worldChanged() {
		regionTracker.worldChanged();
	}
	
	/**
	 * The file holds the region as written by Region.write followed by the tier as a 32-bit int;
	 * load reads them in the same order. With no active region the file is deleted, so the next
	 * load clears the tracker.
	 */
	public void save(Context context) {
		// save active region and current tier
		Region activeRegion = regionTracker.getActiveRegion();
		
		if (activeRegion == null) {
			context.deleteFile(ACTIVE_REGION_FILE);
		} else {
			try {
				FileOutputStream out = context.openFileOutput(ACTIVE_REGION_FILE, Context.MODE_PRIVATE);
				DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
				activeRegion.write(data);
				data.writeInt(regionTracker.getCurrentTier());
				// Closing flushes the buffered stream; without it the tier may never reach the
				// file.
				data.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Any failure, including a truncated or unreadable file or a runtime error, ends with no
	 * active region instead of propagating.
	 */
	public void load(Context context) {
		// load active region and current tier
		File region = context.getFileStreamPath(ACTIVE_REGION_FILE);
		LOG.info("trying to load %s", region);
		if (region.exists()) {
			try {
				FileInputStream in = context.openFileInput(ACTIVE_REGION_FILE);
				DataInputStream data = new DataInputStream(new BufferedInputStream(in));
				Region activeRegion = Region.read(data);
				int currentTier = data.readInt();
				data.close();
				// The tracker is updated only after both values are read, so a failed read leaves
				// it untouched until the catch clears it.
				regionTracker.setActiveRegion(activeRegion, currentTier);
			} catch (Throwable e) {
				LOG.warn("could not load file", e);
				e.printStackTrace();
				regionTracker.clearActiveRegion();
			}
		} else {
			LOG.info("file does not exist");
			regionTracker.clearActiveRegion();
		}
	}
}
