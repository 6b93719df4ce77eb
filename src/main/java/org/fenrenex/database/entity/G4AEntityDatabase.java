/*
 * Keeps an in-memory cache of one entity type in step with its database table and tells subscribed
 * listeners about additions, updates and deletions. save and delete write through to the table and
 * then update the cache, while updateChangedEntities polls the table for rows whose lastChange
 * falls in a window since the last poll. Deletions stay as tombstone rows whose lastChange is the
 * negated deletion time, and versions decide whether a row read back is newer than the cached
 * copy.
 */
package org.fenrenex.database.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.fenrenex.clock.GlobalClock;
import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ADatabaseFactory;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.event.EventHelper;
import org.fenrenex.event.Subscription;

public class G4AEntityDatabase<I, E extends G4AEntity<I>> {

    /**
     * Callbacks may throw; the exception propagates out of the save, delete or poll that raised
     * it.
     */
    public interface Listener<E extends G4AEntity> {
        void entityAdded(E entity) throws G4ADatabaseException;

        void entityDeleted(E entity) throws G4ADatabaseException;

        void entityUpdated(E oldEntity, E newEntity) throws G4ADatabaseException;
    }

    /**
     * 90,000 ms, so each poll rereads the 90 seconds before the previous poll.
     */
    private static final long SAFETY_PERIOD = 1000*90;

    private G4ADatabase<E> database;

    private Map<I, E> cache;

    private EventHelper<Listener<E>> eventHelper;

    /**
     * Time of the last completed poll; it is 0 before the first, which makes the first poll read
     * every live row.
     */
    private long lastUpdate;

    public G4AEntityDatabase(Class<E> entityClass, G4ADatabaseFactory databaseFactory) throws G4ADatabaseException {
        this.database = databaseFactory.getDatabase(entityClass);
        this.cache = new HashMap<>();
        this.eventHelper = createEventHelper();
    }

    public int getSize() {
        return cache.size();
    }

    @SuppressWarnings("unchecked")
    private EventHelper<Listener<E>> createEventHelper() {
        // The raw Class cast is needed because a class literal for Listener<E> cannot be written.
        return new EventHelper<Listener<E>>((Class)Listener.class);
    }

    public Subscription subscribe(Listener<E> listener) {
        return eventHelper.subscribe(listener);
    }

    public void updateAllEntities() throws G4ADatabaseException {
        lastUpdate = 0;
        updateChangedEntities();
    }

    public void updateChangedEntities() throws G4ADatabaseException {
        long now = GlobalClock.clock.getNow();

        G4AQuery<E> changedQuery = database.newQuery();
        // With lastUpdate 1,000,000 this reads live rows with lastChange at or after 910,000.
        changedQuery.addFilter("lastChange", G4AQuery.Filter.GREATER_EQUAL, lastUpdate-SAFETY_PERIOD);
        System.err.println("ENTITIES CHANGED SINCE "+lastUpdate+"/"+new Date(lastUpdate)+" IN "+database.getTableDescriptor());
        for (E entity : changedQuery.query()) {
            System.err.println("    "+entity);
            entityChanged(entity);
        }

        // Deleted entities carry the negated time of deletion
        G4AQuery<E> expiredQuery = database.newQuery();
        // With lastUpdate 1,000,000 this reads tombstones deleted at or after 910,000, since their
        // lastChange is at most -910,000.
        expiredQuery.addFilter("lastChange", G4AQuery.Filter.SMALLER_EQUAL, -lastUpdate+SAFETY_PERIOD);
        for (E entity : expiredQuery.query()) {
            entityChanged(entity);
        }

        // now was read before the queries, so a row written while they ran still falls inside the
        // next poll's window; an exception earlier leaves lastUpdate unchanged.
        lastUpdate = now;
    }


    public G4ADatabase<E> getDatabase() {
        return database;
    }

    public E getEntity(I id) {
        return cache.get(id);
    }

    public void save(E entity) throws G4ADatabaseException {
        entity.setLastChange(GlobalClock.clock.getNow());
        entity.setVersion(entity.getVersion() + 1);
        database.save(entity);
        entityChanged(entity);
    }

    /**
     * Only a cached entity is deleted: the passed instance supplies just its id, and the cached
     * instance becomes the tombstone.
     */
    public void delete(E entity) throws G4ADatabaseException {
        G4AEntity deletedEntity = cache.remove(entity.getId());
        if (deletedEntity != null) {
            deletedEntity.setLastChange(-GlobalClock.clock.getNow());
            // The version bump lets other caches tell the tombstone from their copy.
            deletedEntity.setVersion(deletedEntity.getVersion() + 1);
            database.save((E) deletedEntity);
            fireEntityDeleted((E) deletedEntity);
        }
    }

    private void entityChanged(E entity) throws G4ADatabaseException {
        if (entity.getLastChange() < 0) {
            // When this cache made the deletion, the entry is already gone, so reading back its
            // own tombstone fires nothing.
            G4AEntity oldEntity = cache.remove(entity.getId());
            if (oldEntity != null) {
                if (oldEntity.getVersion() < entity.getVersion())
                    fireEntityDeleted((E) oldEntity);
            }
        } else {
            // Normal save or an existing entity undeleted!
            G4AEntity oldEntity = cache.put(entity.getId(), entity);
            // A new id fires entityAdded. A known id fires entityUpdated only when the version
            // grew or the cached instance itself was saved, although the cached copy is replaced
            // either way.
            if (oldEntity == null)
                eventHelper.getDelegate().entityAdded(entity);
            else
                if (oldEntity == entity || oldEntity.getVersion() < entity.getVersion())
                    eventHelper.getDelegate().entityUpdated((E) oldEntity, entity);
        }
    }

    private void fireEntityDeleted(E entity) throws G4ADatabaseException {
        eventHelper.getDelegate().entityDeleted(entity);
    }

}
