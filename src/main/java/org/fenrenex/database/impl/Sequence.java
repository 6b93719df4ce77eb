package org.fenrenex.database.impl;

import org.fenrenex.database.Table;

/**
 * A named id sequence; next is the first id not handed out yet.
 */
@Table(version = 1)
public class Sequence
{
	/** Generated key, so that save inserts a new row. */
	private Integer id;

	private String name;

	private long next;

	public Sequence()
	{
	}

	public Sequence(String name)
	{
		this.name = name;
	}

	public long getNext()
	{
		return next;
	}

	public void setNext(long next)
	{
		this.next = next;
	}

	@Override
	public String toString()
	{
		return "Sequence [name=" + name + ", next=" + next + "]";
	}
}
