/*
 * Wraps a G4A database of Image rows, opened either on a SQLite file or from a given factory, and
 * offers lookup by EntityId, single saves and a batched save. The batch save computes each image's
 * checksum and reuses the stored row's id. It skips images whose checksum is unchanged and commits
 * the rest in transactions of at most MAX_BATCH_SIZE saves.
 */
package org.fenrenex.trailblazer.image;

import java.util.Iterator;
import java.util.List;

import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ADatabaseFactory;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.database.dialect.SQLiteDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.region.EntityId;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class ImageStore {
	private G4ALogger LOG = G4ALogger.getLogger(ImageStore.class, LogLevel.INFO);

	private static final int MAX_BATCH_SIZE = 500;

	private G4ADatabase<Image> dbase;

	/**
	 * Loads the SQLite JDBC driver and opens the file with a 60 second busy timeout, so a writer
	 * waits on a locked database instead of failing at once. Driver loading errors are rethrown as
	 * G4ADatabaseException.
	 */
	public ImageStore(String url) throws G4ADatabaseException {
		try {
			LOG.info("opening dbase file %s", url);
			Class.forName("org.sqlite.JDBC").newInstance();
			SQLiteDataSource dataSource = new SQLiteDataSource();
			dataSource.setUrl("jdbc:sqlite:" + url);
			SQLiteConfig config = new SQLiteConfig();
			config.setBusyTimeout(60000);
			dataSource.setConfig(config);
			dbase = new JdbcDatabaseFactory(new SQLiteDialect(), dataSource).getDatabase(Image.class);
		} catch (ClassNotFoundException e) {
			throw new G4ADatabaseException(e);
		} catch (IllegalAccessException e) {
			throw new G4ADatabaseException(e);
		} catch (InstantiationException e) {
			throw new G4ADatabaseException(e);
		}
	}

	public ImageStore(G4ADatabaseFactory dbFactory) throws G4ADatabaseException {
		dbase = dbFactory.getDatabase(Image.class);
	}

	public G4ADatabase<Image> getDatabase() {
		return dbase;
	}

	public Image loadImage(EntityId entityId) throws G4ADatabaseException {
		G4AQuery<Image> query = dbase.newQuery();
		query.addFilter("entityId", entityId.getEntityId());
		query.addFilter("entityType", entityId.getEntityType());
		return query.querySingle();
	}

	public void save(Image image) throws G4ADatabaseException {
		dbase.save(image);
	}

	public G4AQuery<Image> newQuery() {
		return dbase.newQuery();
	}

	/**
	 * Empties the caller's list, because every image is removed once it is saved or skipped. Only
	 * saved images count toward the batch limit, so 1200 changed images commit as 500, 500 and
	 * 200, while unchanged ones are dropped without using up a slot.
	 */
	public void batchSaveImages(List<Image> images) throws G4ADatabaseException {
		LOG.info("saving %d images", images.size());
		// each transaction handles at most MAX_BATCH_SIZE saved images
		while (!images.isEmpty()) {
			dbase.transaction(() -> {
				int i = 0;
				for (Iterator<Image> it = images.iterator(); it.hasNext();) {
					Image image = it.next();
					image.calcChecksum();
					Image oldImage = loadImage(image.getImageId());
					if (oldImage == null) {
						image.setId(null);
					} else {
						// Carrying over the stored id keeps the row's id across the save; an image
						// with no stored row gets a null id instead.
						image.setId(oldImage.getId());
						if (oldImage.getChecksum() == image.getChecksum()) {
							// already saved in dbase
							LOG.info("not saving %s because checksum matches", oldImage.getImageId());
							it.remove();
							continue;
						}
					}
					save(image);
					it.remove();
					i++;
					if (i >= MAX_BATCH_SIZE) {
						break;
					}
				}
			});
		}
	}

}
