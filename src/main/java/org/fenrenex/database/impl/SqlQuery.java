/*
 * Collects filter conditions into a backtick-quoted WHERE fragment with matching positional
 * parameters, then builds SELECT or DELETE text around it and passes statement and parameters to
 * the owning SqlDatabase. Filters and limit must be set before a query method runs, since each
 * call reads the current state. The same fragment serves rows, counts, key lists, single values,
 * field increments and updates.
 */
package org.fenrenex.database.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4AQuery;
import org.fenrenex.util.Callback;

public class SqlQuery<T> implements G4AQuery<T>
{
	private final SqlDatabase<T> database;

	/**
	 * Holds only the conditions joined by AND, without the WHERE keyword; its ? markers line up in
	 * order with params.
	 */
	private final StringBuilder query;

	private boolean anyFilters = false;

	private final List<Object> params;

	/**
	 * Zero or a negative value means no LIMIT clause is added.
	 */
	private int limit = 0;

	public SqlQuery(SqlDatabase<T> database)
	{
		this.database = database;
		this.query = new StringBuilder();
		this.params = new ArrayList<Object>();
	}

	private String buildSelect(String aggregate)
	{
		TableDescriptor table = database.getTableDescriptor();
		StringBuilder q = new StringBuilder("SELECT ");
		q.append(aggregate);
		q.append(" FROM `");
		q.append(table.getName());
		q.append("`");
		// Example: after addFilter("age", GREATER, 18) and addFilter("name", Filter.NULL) with
		// limit 5, this gives SELECT * FROM `Person` WHERE `age` > ? AND `name` IS NULL LIMIT 5
		// with params [18].
		if (anyFilters)
		{
			q.append(" WHERE ");
			q.append(query);
		}

		if (limit > 0)
		{
			q.append(" LIMIT ");
			q.append(limit);
		}

		return q.toString();
	}

	private String buildDelete()
	{
		TableDescriptor table = database.getTableDescriptor();
		StringBuilder q = new StringBuilder("DELETE  FROM `");
		q.append(table.getName());
		q.append("`");
		if (anyFilters)
		{
			q.append(" WHERE ");
			q.append(query);
		}

		if (limit > 0)
		{
			q.append(" LIMIT ");
			q.append(limit);
		}

		return q.toString();
	}

	@Override
	public T querySingle() throws G4ADatabaseException
	{
		return database.queryForEntity(buildSelect("*"), params);
	}

	@Override
	public Collection<T> query() throws G4ADatabaseException
	{
		// Wraps the read in a transaction when none is open; querySingle, queryKeys, countMatches
		// and getField do not.
		if (!database.inTransaction())
		{
			return database.transaction(() -> database.queryForEntities(buildSelect("*"), params));
		}

		return database.queryForEntities(buildSelect("*"), params);
	}

	@Override
	public void query(Callback<T> callback) throws G4ADatabaseException
	{
		if (!database.inTransaction())
		{
			database.transaction(() -> query(callback));
			return;
		}

		database.queryForEntities(buildSelect("*"), params, callback);

	}

	@Override
	public Collection<Object> queryKeys() throws G4ADatabaseException
	{
		final TableDescriptor table = database.getTableDescriptor();
		final ColumnDescriptor primaryKey = table.getPrimaryKey();

		String q = buildSelect("`" + primaryKey.getName() + "`");
		return database.queryForValues(q, params);
	}

	@Override
	public void addFilter(String field, Object value)
	{
		// NULL and NOT_NULL are matched by identity and add no parameter, because SQL needs IS
		// NULL rather than = ?.
		if (value == Filter.NULL)
		{
			appendAndClause(field, "IS NULL");
		}
		else if (value == Filter.NOT_NULL)
		{
			appendAndClause(field, "IS NOT NULL");
		}
		else
		{
			addFilter(field, Filter.EQUALS, value);
		}
	}

	@Override
	public void removeFilters(String field)
	{
		throw new UnsupportedOperationException();
	}

	private void appendAndClause(String field, String clause)
	{
		if (anyFilters)
		{
			query.append(" AND `");
		}
		else
		{
			query.append('`');
			anyFilters = true;
		}

		query.append(field);
		query.append("` ");
		query.append(clause);
	}

	@Override
	public void addFilter(String field, Filter filter, Object value)
	{
		String clause;

		switch (filter)
		{
		case EQUALS:
			clause = "= ?";
			break;
		case GREATER:
			clause = "> ?";
			break;
		case GREATER_EQUAL:
			clause = ">= ?";
			break;
		case NOT_EQUAL:
			clause = "<> ?";
			break;
		case SMALLER:
			clause = "< ?";
			break;
		case SMALLER_EQUAL:
			clause = "<= ?";
			break;
		default:
			throw new RuntimeException(String.valueOf(filter));
		}

		appendAndClause(field, clause);
		params.add(value);
	}

	@Override
	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	@Override
	public long countMatches() throws G4ADatabaseException
	{
		String q = buildSelect("COUNT(*)");
		return ((Number) database.queryForValue(q, params)).longValue();
	}

	@Override
	public void increase(String field, Number value) throws G4ADatabaseException
	{
		// Passes the bare condition text, not a full statement, together with its params; with no
		// filters the text is empty.
		database.increaseField(query.toString(), params, field, value);
	}

	@Override
	public Object getField(String field) throws G4ADatabaseException
	{
		String q = buildSelect("`" + field + "`");
		return database.queryForValue(q, params);
	}

	@Override
	public boolean update(T entity) throws G4ADatabaseException
	{
		// Also passes just the condition text, with the limit handed over separately rather than
		// appended.
		return database.updateEntity(query.toString(), limit, entity, params);
	}

	@Override
	public String toString()
	{
		return String.format("SqlQuery[query=%s, params=%s]", query, params);
	}
}
