/*
 * Builds the table layout of an entity class by reflection: name and version come from a Table
 * annotation, read from the class itself or, for a Projection, from the projected base class,
 * while columns always come from the class's own declared fields. A field marked Parent is held
 * apart as a reference to an owning object rather than mapped as a column. The constructor
 * enforces at most one parent field, a single primary key and a version above zero.
 */
package org.fenrenex.database.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.fenrenex.database.Parent;
import org.fenrenex.database.Projection;
import org.fenrenex.database.Table;

public class TableDescriptor
{
	/**
	 * Fields with any of these modifiers are not mapped to columns.
	 */
	private static final int ILLEGAL_MODIFIERS = Modifier.STATIC | Modifier.VOLATILE | Modifier.TRANSIENT;

	protected ColumnDescriptor primaryKey;

	private Field parentField;

	private final Class cls;

	private final int version;

	private final String name;

	private final List<ColumnDescriptor> columns;

	private final boolean projection;

	public TableDescriptor(Class cls)
	{
		this.cls = cls;
		Projection projectionAnnotation = (Projection) cls.getAnnotation(Projection.class);
		Table table;

		if (projectionAnnotation == null)
		{
			table = (Table) cls.getAnnotation(Table.class);
			this.name = cls.getSimpleName();
			this.projection = false;
		}
		else
		{
			Class base = projectionAnnotation.value();
			table = (Table) base.getAnnotation(Table.class);
			this.name = base.getSimpleName();
			this.projection = true;
		}

		if (table == null)
		{
			throw new RuntimeException("Missing Table annotation on " + cls);
		}

		this.version = table.version();
		if (version <= 0)
			throw new RuntimeException("Version must be > 0: " + cls);

		this.columns = new ArrayList<>();
		Field[] fields = cls.getDeclaredFields();
		for (Field field : fields)
		{
			analyzeField(field);
		}

		if (primaryKey == null && !isChildDocument())
		{
			throw new RuntimeException("No primary key declared in " + cls);
		}
	}

	protected void analyzeField(Field field)
	{
		Parent parentAnnotation = field.getAnnotation(Parent.class);
		if (parentAnnotation != null)
		{
			// Checked before the modifier filter, so a Parent field is taken even when static or
			// transient.
			if (parentField != null)
			{
				throw new RuntimeException("Second Parent field detected: " + field + ", first: " + parentField);
			}

			parentField = field;
			return;
		}

		if ((field.getModifiers() & ILLEGAL_MODIFIERS) != 0)
			return;

		ColumnDescriptor column = createColumnDescriptor(field);
		if (column.isPrimaryKey())
		{
			if (primaryKey != null)
			{
				throw new RuntimeException("Second primary key detected: " + column + " vs. " + primaryKey);
			}
			primaryKey = column;
		}

		// The primary key is moved to the front so CREATE TABLE lists it first; the other columns
		// keep the order returned by getDeclaredFields.
		if (column.isPrimaryKey())
		{
			// first in list
			columns.add(0, column);
		}
		else
		{
			columns.add(column);
		}
	}

	public boolean isChildDocument()
	{
		return version == 0;
	}

	/**
	 * Overridable hook letting subclasses supply their own column descriptor for a field.
	 */
	protected ColumnDescriptor createColumnDescriptor(Field field)
	{
		return new ColumnDescriptor(field);
	}

	public Class getCls()
	{
		return cls;
	}

	public int getVersion()
	{
		return version;
	}

	public String getName()
	{
		return name;
	}

	public ColumnDescriptor getPrimaryKey()
	{
		return primaryKey;
	}

	public List<ColumnDescriptor> getColumns()
	{
		// Returns the internal list itself, primary key first.
		return columns;
	}

	public boolean isParented()
	{
		return parentField != null;
	}

	public boolean isProjection()
	{
		return projection;
	}

	public <T> T getParent(Object entity)
	{
		if (parentField == null)
			return null;

		try
		{
			// Unchecked cast to whatever type the caller expects; an access failure is rethrown as
			// an unchecked exception.
			return (T) parentField.get(entity);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	public <T, P> void setParent(T entity, P parent)
	{
		if (parentField == null)
			throw new RuntimeException("Not parented: " + getCls());

		try
		{
			parentField.set(entity, parent);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		return "TableDescriptor[cls=" + cls + ", version=" + version + ", name='" + name + '\'' + ", primaryKey=" + primaryKey + ", parentField=" + parentField
				+ ']';
	}

}
