/*
 * Implements the SQL operations of SqlDatabase with JDBC prepared statements, all run on the
 * connection the factory keeps for the current thread's transaction. Each method binds its
 * parameters in order, after passing each one through convertValueToDatabase, then executes the
 * statement and wraps any SQLException in G4ADatabaseException. Queries return rows either as maps
 * keyed by column name or as the first column's values, or they stream the row maps to a callback.
 * The calls expect a transaction started by the factory on the same thread, because getConnection
 * returns null outside one.
 */
package org.fenrenex.database.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.impl.SqlDatabase;
import org.fenrenex.database.impl.TableDescriptor;
import org.fenrenex.util.Callback;

public class JdbcDatabase<T> extends SqlDatabase<T>
{

    public JdbcDatabase(JdbcDatabaseFactory factory, TableDescriptor descriptor)
    {
        super(factory, descriptor);
    }

    @Override
    protected Object executeInsertAndReturnKey(String sql,
        List<Object> parameters) throws G4ADatabaseException
    {
        // RETURN_GENERATED_KEYS is what makes getGeneratedKeys below return the inserted row's
        // key. Closing the statement also closes its result set.
        try (PreparedStatement statement = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
        {
            int i = 0, n=parameters.size();
            while(i < n)
            {
                statement.setObject(++i, convertValueToDatabase(parameters.get(i - 1)));
            }
            statement.execute();
            ResultSet set = statement.getGeneratedKeys();

            // Only the first column of the first generated-key row is returned; its Java type is
            // whatever the driver reports for that key.
            set.next();
            return set.getObject(1);
        }
        catch (SQLException e)
        {
           throw new G4ADatabaseException(e);
        }
    }

    @Override
    protected int executeUpdate(String sql, List<Object> parameters)
        throws G4ADatabaseException
    {
        try (PreparedStatement statement = prepareStatement(sql, parameters))
        {
            // The update count returned here is the number of rows the driver reports as affected.
            return statement.executeUpdate();
        }
        catch (SQLException e)
        {
           throw new G4ADatabaseException(e);
        }
    }

    @Override
    protected void executeStatement(String sql, List<Object> parameters) throws G4ADatabaseException
    {
        try (PreparedStatement statement = prepareStatement(sql, parameters))
        {
            statement.execute();
        }
        catch (SQLException e)
        {
           throw new G4ADatabaseException(e);
        }
    }

    @Override
    protected void executeInsert(String sql, List<Object> parameters) throws G4ADatabaseException
    {
        // Inserts that need no key, and deletes, run as plain statements and discard the row
        // count.
        executeStatement(sql, parameters);
    }

    @Override
    protected void executeDelete(String sql, List<Object> parameters) throws G4ADatabaseException
    {
        executeStatement(sql, parameters);
    }

    @Override
    protected List<Map<String, Object>> performRawQuery(String sql, List<Object> parameters)
            throws G4ADatabaseException
    {
        try (PreparedStatement statement = prepareStatement(sql, parameters))
        {
            ResultSet set = statement.executeQuery();
            ResultSetMetaData metadata = set.getMetaData();
            int columnCount = metadata.getColumnCount();
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            while (set.next())
            {
                // A capacity of twice the column count keeps the map under HashMap's 0.75 load
                // factor, so filling it never triggers a resize; for example, 3 columns give a
                // capacity of 6, which rounds up to 8 with a threshold of 6.
                Map<String, Object> row = new HashMap<String, Object>(2 * columnCount);
                for (int i = 1; i <= columnCount; ++i)
                {
                    // Keys come from getColumnName, so two columns with the same name, such as
                    // from a join, end up as one entry; getObject by name returns the first
                    // matching column in both cases.
                    String name = metadata.getColumnName(i);
                    row.put(name, set.getObject(name));
                }
                result.add(row);
            }
            return result;
        }
        catch (SQLException e)
        {
           throw new G4ADatabaseException(e);
        }
    }

    /**
     * Hands each row to the callback as soon as it is read instead of collecting a list. An
     * exception from the callback stops the loop and is wrapped, and try-with-resources still
     * closes the statement.
     */
    @Override
    protected void performRawQuery(String sql, List<Object> parameters, Callback<Map<String, Object>> callback)
            throws G4ADatabaseException
    {
        try (PreparedStatement statement = prepareStatement(sql, parameters))
        {
            ResultSet set = statement.executeQuery();
            ResultSetMetaData metadata = set.getMetaData();
            int n = metadata.getColumnCount();

            while (set.next())
            {
                Map<String, Object> row = new HashMap<String, Object>(2 * n);
                for (int i = 1; i <= n; ++i)
                {
                    String name = metadata.getColumnName(i);
                    row.put(name, set.getObject(name));
                }

                try
                {
                	callback.callback(row);
                }
                catch (Exception e)
                {
                	throw new G4ADatabaseException(e);
                }
            }
        }
        catch (SQLException e)
        {
           throw new G4ADatabaseException(e);
        }
    }

    @Override
    protected <V> List<V> performRawValueQuery(String sql, List<Object> parameters) throws G4ADatabaseException
    {
        try (PreparedStatement statement = prepareStatement(sql, parameters))
        {
            ResultSet set = statement.executeQuery();
            List<V> result = new ArrayList<V>();
            while (set.next())
                result.add((V)set.getObject(1));
            return result;
        }
        catch (SQLException e)
        {
           throw new G4ADatabaseException(e);
        }
    }

    /**
     * The statement belongs to the caller, who must close it; every caller in this class does so
     * with try-with-resources.
     */
    private PreparedStatement prepareStatement(String sql,
        List<Object> parameters) throws SQLException
    {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        int i = 0, n = parameters.size();
        while (i < n)
        {
            statement.setObject(++i, convertValueToDatabase(parameters.get(i - 1)));
        }
        return statement;
    }

    private JdbcDatabaseFactory getJdbcFactory()
    {
        // The cast relies on getSqlFactory returning the JdbcDatabaseFactory passed to the
        // constructor.
        return (JdbcDatabaseFactory) getSqlFactory();
    }

    protected Connection getConnection()
    {
        // This connection is not closed here; the factory's transaction method commits or rolls it
        // back and then closes it.
        return getJdbcFactory().getTransactionConnection();
    }

    public DataSource getDataSource()
    {
        return getJdbcFactory().getDataSource();
    }

}
