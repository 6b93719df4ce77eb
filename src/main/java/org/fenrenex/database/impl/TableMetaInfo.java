package org.fenrenex.database.impl;

import org.fenrenex.database.Table;

/**
 * One row per table, holding the schema version its table has in the database.
 */
@Table(version = 1)
public class TableMetaInfo
{
	/** Generated key, so that save inserts a new row. */
	private Integer id;

	private String name;

	private int version;

	public TableMetaInfo()
	{
	}

	public TableMetaInfo(String name, int version)
	{
		this.name = name;
		this.version = version;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
