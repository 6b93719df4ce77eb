/*
 * Describes a query over stored objects of one type. Callers add field filters and an optional
 * limit, then read the matches as a collection, through a callback, as a count, as keys or as a
 * single result, or update or increment the matching rows.
 */
package org.fenrenex.database;

import java.util.Collection;

import org.fenrenex.util.Callback;

public interface G4AQuery<T> {

	void addFilter(String field, Object filter);

	void addFilter(String field, Filter filter, Object value);

	void removeFilters(String field);

	void setLimit(int limit);

	long countMatches() throws G4ADatabaseException;

	Collection<T> query() throws G4ADatabaseException;

	void query(Callback<T> callback) throws G4ADatabaseException;

	T querySingle() throws G4ADatabaseException;

	Object getField(String fieldname) throws G4ADatabaseException;

	Collection<Object> queryKeys() throws G4ADatabaseException;

	boolean update(T dataObject) throws G4ADatabaseException;

	void increase(String fieldname, Number number)
	throws G4ADatabaseException;

	enum Filter {
		EQUALS,
		GREATER_EQUAL,
		GREATER,
		SMALLER_EQUAL,
		SMALLER,
		NOT_EQUAL,
		NULL,
		NOT_NULL
	}
	
}
