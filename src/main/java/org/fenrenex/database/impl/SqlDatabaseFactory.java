/*
 * Turns table descriptors into SQL DDL run through the subclass's executeSql, hands out entity ids
 * in blocks reserved from a sequence table, and runs SQL upgrade commands declared in class
 * annotations. Every statement is written with backtick-quoted names and passed through toQuery,
 * which swaps the backtick for the dialect's quote character, so DDL, indexes and upgrade commands
 * share one quoting rule. init must run before ids are requested, because it opens the sequence
 * database that getNextIdBlock reads and writes. Ids are cached per type in idBlocks, so most
 * calls to getNextFreeId touch no database.
 */
package org.fenrenex.database.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.fenrenex.database.Column;
import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ADatabaseFactory;
import org.fenrenex.database.G4AUpdate;
import org.fenrenex.database.G4AUpdates;
import org.fenrenex.database.dialect.MysqlDialect;
import org.fenrenex.database.dialect.SqlDialect;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;

/**
 * Base class for databases substituting {@link SqlDialect} differences
 */
public abstract class SqlDatabaseFactory extends AbstractDatabaseFactory
{
	/**
	 * Per-type range of reserved ids: nextId is the next one to hand out and lastId is one past
	 * the end of the range. A fresh block has both at zero, so its first use reserves a range.
	 */
	static class IdBlock
	{
		public long nextId;

		public long lastId;
	}

	/**
	 * Ids reserved per round trip to the sequence table; ids left in a block are kept only in
	 * memory and are not given back to the sequence.
	 */
	private static final int BLOCK_SIZE = 100;

	public static final String UPDATE_TYPE = "sql";

	private static final G4ALogger LOG = G4ALogger.getLogger(SqlDatabaseFactory.class, LogLevel.INFO);

	public static SqlDialect DEFAULT_DIALECT = new MysqlDialect(true);

	/**
	 * This database contains the table of sequences.
	 */
	protected G4ADatabase<Sequence> sequenceDatabase;

	protected final SqlDialect dialect;

	/**
	 * Keyed by the type name passed to getNextFreeId; additions are guarded by locking the map,
	 * and id handout by locking each block.
	 */
	protected final Map<String, IdBlock> idBlocks;

	protected SqlDatabaseFactory(SqlDialect dialect) throws G4ADatabaseException
	{
		this.dialect = dialect;
		this.idBlocks = new HashMap<>();
	}

	@Override
	protected void init() throws G4ADatabaseException
	{
		super.init();
		sequenceDatabase = getDatabase(Sequence.class);
	}

	/**
	 * <p>
	 * Convert a query with the default table quotes to a dialect-dependent
	 * one.
	 * </p>
	 *
	 * @param query   the query to convert, must have the table / column names
	 *                quoted using '`'.
	 * @param dialect converts table/column names using the dialect; no
	 *                other conversions made
	 * @return the query with table/column names quoted as desired by the dialect
	 */
	public static String toQuery(StringBuilder query, SqlDialect dialect)
	{
		return toQuery(query.toString(), dialect);
	}

	/**
	 * @see #toQuery(StringBuilder, SqlDialect)
	 */
	public static String toQuery(String query, SqlDialect dialect)
	{
		// When the dialect already quotes with backticks the string is returned unchanged;
		// otherwise every backtick is replaced, including any inside string literals.
		if (dialect.getNameQuote() == '`')
			return query;

		return query.replace('`', dialect.getNameQuote());
	}

	public SqlDialect getDialect()
	{
		return this.dialect;
	}

	@Override
	protected void createTable(TableDescriptor desc, boolean ifTableNotExists) throws G4ADatabaseException
	{
		// Example: a table Item with a long primary key column id and a String column name gives
		// CREATE TABLE IF NOT EXISTS `Item` (`id` BIGINT plus the auto-increment modifier, `name`
		// VARCHAR(255)), then the dialect's table extras, before requoting.
		StringBuilder query = new StringBuilder("CREATE TABLE");
		if (ifTableNotExists)
			query.append(" IF NOT EXISTS");

		query.append(" `");
		query.append(desc.getName());
		query.append("` (");

		boolean first = true;
		for (ColumnDescriptor columnDesc : desc.getColumns())
		{
			if (first)
			{
				first = false;
			}
			else
			{
				query.append(", ");
			}

			appendColumnDef(columnDesc, query);
		}

		query.append(") ").append(dialect.getTableExtras());

		executeSql(toQuery(query));

		// Indexes are added only once the table exists; the primary key is skipped, and a column
		// marked key or unique gets a plain or unique index.
		for (ColumnDescriptor columnDesc : desc.getColumns())
		{
			if (!columnDesc.isPrimaryKey())
			{
				Column columnDefinition = columnDesc.getField().getAnnotation(Column.class);
				if (columnDefinition != null)
				{
					boolean key = columnDefinition.key() || columnDefinition.unique();
					if (key)
					{
						addIndex(desc.getCls(), columnDesc.getName(), columnDefinition.unique());
					}
				}
			}
		}

	}

	private void appendColumnDef(ColumnDescriptor columnDesc, StringBuilder query)
	{
		Field field = columnDesc.getField();
		query.append("`");
		query.append(columnDesc.getName());
		query.append("` ");

		// Non-key columns start nullable; the primary key never gets NOT NULL but receives the
		// dialect's auto-increment modifier right after its type.
		addSqlType(query, columnDesc, field, !columnDesc.isPrimaryKey());

		if (columnDesc.isPrimaryKey())
		{
			query.append(" ");
			query.append(dialect.getAutoIncrementModifier());
		}
	}

	/**
	 * Document columns use the JSON type whatever the field's type. Primitive fields clear
	 * useNulls so they get NOT NULL, as they cannot hold null, while wrappers, String, arrays,
	 * Date and UUID stay nullable. Example: boolean gives the dialect's bool type plus NOT NULL;
	 * Boolean gives the same type without it.
	 */
	private void addSqlType(StringBuilder query, ColumnDescriptor columnDesc, Field field, boolean useNulls)
	{
		Class fieldType = field.getType();
		Column columnDefinition = field.getAnnotation(Column.class);
		if (columnDesc.isDocument())
		{
			query.append(dialect.getJsonType());
		}
		else
		{
			if (fieldType == int.class)
			{
				query.append(dialect.getIntType());
				useNulls = false;
			}
			else if (fieldType == Integer.class)
			{
				query.append(dialect.getIntType());
			}
			else if (fieldType == long.class)
			{
				query.append("BIGINT");
				useNulls = false;
			}
			else if (fieldType == Long.class)
			{
				query.append("BIGINT");
			}
			else if (fieldType == String.class)
			{
				if (columnDefinition != null && columnDefinition.longtext())
				{
					query.append("LONGTEXT");
				}
				else
				{
					query.append("VARCHAR(255)");
				}
			}
			else if (fieldType == boolean.class)
			{
				query.append(dialect.getBoolType());
				useNulls = false;
			}
			else if (fieldType == Boolean.class)
			{
				query.append(dialect.getBoolType());
			}
			else if (fieldType == double.class)
			{
				query.append("DOUBLE");
				useNulls = false;
			}
			else if (fieldType == Double.class)
			{
				query.append("DOUBLE");
			}
			else if (fieldType == byte[].class)
			{
				query.append(dialect.getBlobType());
			}
			else if (fieldType == Date.class)
			{
				query.append("DATETIME");
			}
			else if (fieldType == long[].class)
			{
				query.append(dialect.getJsonType());
			}
			else if (fieldType == UUID.class)
			{
				query.append("CHAR(36)");
			}
			else
			{
				throw new RuntimeException("type not supported yet: " + fieldType + ", field=" + field + ", col: " + columnDesc);
			}
		}

		if (!useNulls && !columnDesc.isPrimaryKey())
			query.append(" NOT NULL");
	}

	protected String toQuery(StringBuilder query)
	{
		return toQuery(query, this.dialect);
	}

	protected String toQuery(String query)
	{
		return toQuery(query, this.dialect);
	}

	protected abstract void executeSql(String command) throws G4ADatabaseException;

	protected void addIndex(Class cls, String key, boolean unique) throws G4ADatabaseException
	{
		// Re-enters itself inside a new transaction when none is open, so the CREATE INDEX below
		// always runs within one.
		if (!inTransaction())
		{
			transaction(() -> addIndex(cls, key, unique));
			return;
		}

		String table = getTableDescriptor(cls).getName();
		// Index names are table_column, e.g. Item_name for column name on table Item.
		String name = table + "_" + key;
		StringBuilder sql = new StringBuilder("CREATE ");
		if (unique)
			sql.append("UNIQUE ");

		sql.append("INDEX `");
		sql.append(name);
		sql.append("` ON `");
		sql.append(table);
		sql.append("` (`");
		sql.append(key);
		sql.append("`)");

		executeSql(toQuery(sql));
	}

	/**
	 * Hands out ids from the cached block for type, reserving BLOCK_SIZE more when nextId reaches
	 * lastId. Example: with the sequence at 200, the first call reserves 200 to 299, returns 200
	 * and leaves nextId at 201; the 101st call reserves the next block.
	 */
	long getNextFreeId(String type) throws G4ADatabaseException
	{
		IdBlock idBlock = idBlocks.get(type);
		if (idBlock == null)
		{
			synchronized (idBlocks)
			{
				// Checked again under the lock so two threads missing the same type end up sharing
				// one block.
				idBlock = idBlocks.get(type);
				if (idBlock == null)
				{
					idBlock = new IdBlock();
					idBlocks.put(type, idBlock);
				}
			}
		}

		// Holding the block's lock across the database call keeps two threads from reserving for
		// the same type at once or returning the same id.
		synchronized (idBlock)
		{
			if (idBlock.nextId >= idBlock.lastId)
			{
				idBlock.nextId = getNextIdBlock(type, BLOCK_SIZE);
				idBlock.lastId = idBlock.nextId + BLOCK_SIZE;
			}
			return idBlock.nextId++;
		}
	}

	private long getNextIdBlock(final String type, final int blockSize) throws G4ADatabaseException
	{
		if (!inTransaction())
		{
			// A one-element array carries the lambda's result out, since captured locals must be
			// effectively final.
			long[] result = new long[1];
			transaction(() -> result[0] = getNextIdBlock(type, blockSize));
			return result[0];
		}

		Sequence seq = sequenceDatabase.querySingle("name", type);
		System.err.println("seq from database: " + seq + ", blockSize: " + blockSize);
		if (seq == null)
		{
			seq = new Sequence(type);
		}

		// The saved row holds the first id not yet reserved; the caller owns the range from the
		// returned value up to, but not including, the saved one.
		long oldNextId = seq.getNext();
		seq.setNext(oldNextId + blockSize);
		sequenceDatabase.save(seq);

		return oldNextId;
	}

	@Override
	public void defaultUpgradeTable(G4ADatabaseFactory factory, Class<?> cls, int newVersion) throws G4ADatabaseException
	{
		// Handles a single G4AUpdate and the G4AUpdates container holding repeated ones; other
		// annotations are ignored.
		for (Annotation anno : cls.getAnnotations())
		{
			if (anno.annotationType() == G4AUpdate.class)
			{
				processUpdate(cls, newVersion, (G4AUpdate) anno);
			}
			else if (anno.annotationType() == G4AUpdates.class)
			{
				G4AUpdate[] annotations = ((G4AUpdates) anno).value();
				for (G4AUpdate g4aUpdate : annotations)
				{
					processUpdate(cls, newVersion, g4aUpdate);
				}
			}
		}
	}

	private void processUpdate(Class<?> cls, int newVersion, G4AUpdate g4aUpdate) throws G4ADatabaseException
	{
		LOG.info("found annotation: %s", g4aUpdate);
		// Only the update declared for the version being upgraded to runs. Every annotation is
		// logged first, even those skipped.
		if (g4aUpdate.version() != newVersion)
			return;

		if (!g4aUpdate.type().equals(UPDATE_TYPE))
			return;

		String[] commands = g4aUpdate.commands();
		for (String command : commands)
		{
			// Upgrade commands are written with backticks like the rest of this class and requoted
			// for the dialect here.
			command = toQuery(command);
			LOG.info("Executing sql to update database %s to version %d: %s", cls.getSimpleName(), newVersion, command);
			executeSql(command);
		}
	}
}
