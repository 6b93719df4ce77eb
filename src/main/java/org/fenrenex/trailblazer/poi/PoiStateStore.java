/*
 * Keeps a map of per-POI states in memory and mirrors it to a gzip-compressed binary file. The
 * constructor queues a background load. Each setPoiState call that changes the map schedules a
 * delayed background save and notifies the subscribed listeners. load, save, setPoiState and
 * getPoiState are all synchronized on the store, so a save never sees the map halfway through an
 * update. The file holds a magic short, a version short and an entry count, then one packed
 * type/state byte and one long entity id per entry.
 */
package org.fenrenex.trailblazer.poi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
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
import org.fenrenex.trailblazer.region.EntityId;

public class PoiStateStore implements Loadable, Savable {
    /**
     * Approximate delay handed to the IO manager for every save that a state change triggers.
     */
    private static final long MAX_SAVE_DELAY = 1000L;

    private static final short MAGIC = 0x62F2;

    private static final short VERSION = 1;

    private static final G4ALogger LOG = G4ALogger.getLogger(PoiStateStore.class, LogLevel.INFO);

    public interface Listener {
        void poiStatesChanged();
    }

    /**
     * Cached enum values, indexed by the ordinal unpacked from each file entry's first byte.
     */
    private static final PoiState[] STATES = PoiState.values();

    private File file;

    /**
     * setPoiState never stores NEUTRAL: it removes the key instead, and getPoiState maps an absent
     * key back to NEUTRAL.
     */
    private Map<EntityId, PoiState> states;

    private BackgroundIOManager ioManager;

    private EventHelper<Listener> eventHelper;

    public PoiStateStore(File file) {
        this.file = file;
        this.states = new HashMap<>();
        this.ioManager = new BackgroundIOManager("PoiStates");
        this.eventHelper = new EventHelper<Listener>(Listener.class);
        // The load runs in the background and puts each file entry over the map, so a state set
        // before the load finishes can be replaced by the stored value.
        loadInBackground();
    }

    public Subscription subscribe(Listener listener) {
        return eventHelper.subscribe(listener);
    }

    public synchronized void setPoiState(EntityId entityId, PoiState newState) {
        LOG.info("set state of %s to %s", entityId, newState);
        if (newState == PoiState.NEUTRAL) {
            // remove returns null for a POI that was neutral already, so nothing changed then.
            if (states.remove(entityId) != null) {
                saveInBackground(MAX_SAVE_DELAY);
                eventHelper.getDelegate().poiStatesChanged();
            }
        } else {
            // put returns the previous state; if it equals newState nothing changed, and no save
            // is scheduled and no event fires.
            if (states.put(entityId, newState) != newState) {
                saveInBackground(MAX_SAVE_DELAY);
                eventHelper.getDelegate().poiStatesChanged();
            }
        }
    }

    public synchronized PoiState getPoiState(EntityId entityId) {
        PoiState state = states.get(entityId);
        return state == null ? PoiState.NEUTRAL : state;
    }

    private Future<Void> loadInBackground() {
        return ioManager.loadInBackground(this);
    }

    private Future<Void> saveInBackground(long approxDelay) {
        return ioManager.saveInBackground(this, approxDelay);
    }

    @Override
    public synchronized void load() throws IOException {
        LOG.info("LOADING POI STATES");
        // With no file yet, the map is left empty and no error is raised.
        if (!file.exists()) {
            LOG.warn("file %s does not exist", file);
            return;
        }
        FileInputStream fis = new FileInputStream(file);
        DataInputStream ois = new DataInputStream(new GZIPInputStream(fis));
        try {
            short magic = ois.readShort();
            if (magic != MAGIC) {
                throw new IOException("magic number mismatch, expected " + MAGIC + " but got " + magic);
            }
            short version = ois.readShort();
            if (version != VERSION) {
                throw new IOException("version mismatch, expected " + VERSION + " but got " + version);
            }
            int stateCount = ois.readInt();
            LOG.info("loading %d poi states", stateCount);
            for (int i = 0; i < stateCount; i++) {
                // upper bits hold the state ordinal, lower 5 bits the entity type
                byte typeAndState = ois.readByte();
                // The arithmetic shift recovers the ordinal: with state ordinal 2 and entity type
                // 3, save wrote 2<<5 + 3 = 67, so 67>>5 = 2 and 67 & 0x1F = 3.
                int stateOrdinal = typeAndState >> 5;
                long entityId = ois.readLong();
                EntityId key = new EntityId(entityId, typeAndState & 0x1F);
                LOG.debug("loaded %s = %d", key, stateOrdinal);
                states.put(key, STATES[stateOrdinal]);
            }
        } catch (Throwable e) {
            LOG.warn("exception in load", e);
        } finally {
            ois.close();
        }
    }

    @Override
    public synchronized void save() throws IOException {
        LOG.info("SAVING POI STATES");
        // Opening the stream replaces the whole file, so the full map is rewritten on every save.
        FileOutputStream fos = new FileOutputStream(file);
        GZIPOutputStream gzip = new GZIPOutputStream(fos);
        DataOutputStream oos = new DataOutputStream(gzip);
        try {
            oos.writeShort(MAGIC);
            oos.writeShort(VERSION);
            int nStates = states.size();
            LOG.info("saving %d poi states", nStates);
            oos.writeInt(nStates);
            for (Map.Entry<EntityId,PoiState> kv : states.entrySet()) {
                EntityId key = kv.getKey();
                PoiState state = kv.getValue();
                LOG.info("saving %s = %s", key, state);
                // pack entity type and state ordinal into a single byte
                oos.writeByte(key.getEntityType() + (state.ordinal() << 5));
                oos.writeLong(key.getEntityId());
            }
        } catch (Throwable e) {
            // the file is truncated already, so the caller must hear of it
            LOG.warn("exception in save", e);
            throw e;
        } finally {
            // finish writes the gzip trailer, and it runs even after a failure.
            gzip.finish();
            oos.close();
        }
    }
}
