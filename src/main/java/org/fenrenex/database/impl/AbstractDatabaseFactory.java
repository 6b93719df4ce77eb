/*
 * Hands out typed database objects per entity class and keeps each table's schema version in step
 * with its descriptor. A meta-info table records a name and version per table; on the first
 * getDatabase for a class, checkVersion reads that row, has the class's version manager create the
 * table when no row exists, and applies upgrades one version at a time when the stored version is
 * older. Version checks query the meta-info database that init creates, so init has to run before
 * getDatabase.
 */
package org.fenrenex.database.impl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ADatabaseFactory;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.database.G4ATransaction;
import org.fenrenex.database.G4AVersionManager;

public abstract class AbstractDatabaseFactory implements G4ADatabaseFactory {

    private G4ADatabase<TableMetaInfo> metaInfoDatabase;

    /**
     * Classes without an entry here use defaultVersionManager.
     */
    private final Map<Class, G4AVersionManager> versionManagers = new HashMap<>();
    private final G4AVersionManager defaultVersionManager = new G4AVersionManager();

    /**
     * Descriptor cache by class, seeded with the meta-info table so that table is never
     * version-checked like the others.
     */
    private final Map<Class, TableDescriptor> infoMap = new HashMap<>();

    /**
     * Initialised before the constructor body runs, so a subclass override of
     * createTableDescriptor is called before the subclass's own fields are set.
     */
    private final TableDescriptor metaInfoTable = createTableDescriptor(TableMetaInfo.class);

    public AbstractDatabaseFactory() throws G4ADatabaseException {
        infoMap.put(TableMetaInfo.class, metaInfoTable);
    }

    protected void init() throws G4ADatabaseException {
        metaInfoDatabase = createDatabaseObject(metaInfoTable);
        // The meta-info table is created with ifNotExists set, as it may already exist from an
        // earlier run.
        transaction(() -> { createTable(metaInfoTable, true); });
    }

    @Override
    public void close() {
    }

    @Override
    public void registerVersionManager(Class cls, G4AVersionManager versionManager) {
        versionManagers.put(cls, versionManager);
    }

    @Override
    public<T> G4ADatabase<T> getDatabase(Class<T> cls) throws G4ADatabaseException {
        return transaction(() -> {
            // The version is checked only the first time a class is seen; later calls reuse the
            // cached descriptor. A failed check drops it, so the next call checks again.
            TableDescriptor table = infoMap.get(cls);
            if(table == null) {
                table = createTableDescriptor(cls);
                infoMap.put(cls, table);
                try {
                    checkVersion(table);
                } catch(G4ADatabaseException | RuntimeException e) {
                    infoMap.remove(cls);
                    throw e;
                }
            }

            //noinspection unchecked
            return createDatabaseObject(table);
        });
    }

    public TableDescriptor getTableDescriptor(Class cls) {
        TableDescriptor table = infoMap.get(cls);
        if(table == null) {
            table = createTableDescriptor(cls);
            infoMap.put(cls, table);
        }

        return table;
    }

    protected abstract G4ADatabase createDatabaseObject(TableDescriptor table);

    protected abstract void createTable(TableDescriptor table, boolean ifNotExists) throws G4ADatabaseException;

    /**
     * Always true here, so defaultCreateTable only wraps itself in a transaction when a subclass
     * overrides this.
     */
    public boolean inTransaction() {
        return true;
    }

    protected<T> TableDescriptor createTableDescriptor(Class<T> cls) {
        return new TableDescriptor(cls);
    }

    private void checkVersion(TableDescriptor table) throws G4ADatabaseException {
        G4AQuery<TableMetaInfo> query = metaInfoDatabase.newQuery();
        query.addFilter("name", table.getName());
        TableMetaInfo metaInfo = query.querySingle();

        // A missing row means the table is new; the version manager's createTable is expected to
        // add the row, and the second lookup enforces that.
        if(metaInfo == null) {
            // Table doesn't exist
            getVersionManager(table).createTable(this, table.getCls());
            metaInfo = query.querySingle();
            if(metaInfo == null) {
                throw new RuntimeException("Version manager did not create table for "+table.getName());
            }
        }

        int databaseVersion = metaInfo.getVersion();
        int currentVersion = table.getVersion();
        // For example, stored 3 against current 2 throws, stored 1 against current 3 upgrades
        // through 2 and 3, and equal versions do nothing.
        if(databaseVersion > currentVersion) {
            throw new RuntimeException(String.format(Locale.US, "Version in database (%d) newer than current version (%d) of %s, giving up!", databaseVersion, currentVersion, table.getName()));
        } else if(databaseVersion < currentVersion) {
            upgradeDatabase(table, metaInfo, databaseVersion, currentVersion);

            // The row is read again to confirm the upgrade reached currentVersion.
            metaInfo = query.querySingle();
            if(metaInfo.getVersion() != currentVersion) {
                throw new RuntimeException(String.format(Locale.US, "Version manager failed to upgrade table %s to version %d", table.getName(), currentVersion));
            }
        }
    }

    private void upgradeDatabase(TableDescriptor table, TableMetaInfo metaInfo, int version, int currentVersion) throws G4ADatabaseException {
        G4AVersionManager versionManager = getVersionManager(table);
        // version is incremented before each step: from 1 with currentVersion 3 it runs upgrades 2
        // and 3, saving the meta row after each so the stored version tracks the last completed
        // step.
        for(;;) {
            version++;
            if(version > currentVersion)
                break;
            versionManager.upgradeTable(this, table.getCls(), version);
            metaInfo.setVersion(version);
            metaInfoDatabase.save(metaInfo);
        }
    }

    private G4AVersionManager getVersionManager(TableDescriptor table) {
        G4AVersionManager mgr = versionManagers.get(table.getCls());
        return mgr == null ? defaultVersionManager : mgr;
    }

    @Override
    public void defaultCreateTable(final Class<?> cls) throws G4ADatabaseException {
        if(!inTransaction()) {
            transaction(new G4ATransaction() {
                @Override
                public void run() throws G4ADatabaseException {
                    defaultCreateTable(cls);
                }
            });
            return;
        }

        // Relies on the descriptor already being cached, as getDatabase does before checkVersion
        // runs.
        TableDescriptor table = infoMap.get(cls);

        createTable(table, false);

        // The new table is recorded at the descriptor's current version, so checkVersion finds
        // nothing to upgrade.
        TableMetaInfo metaInfo = new TableMetaInfo(table.getName(), table.getVersion());
        metaInfoDatabase.save(metaInfo);
    }
}
