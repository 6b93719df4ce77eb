/*
 * Creates JdbcDatabase objects and runs transactions on connections borrowed from a DataSource,
 * one per thread. A transaction turns off auto-commit and stores the connection in a ThreadLocal,
 * so every JdbcDatabase and executeSql on that thread uses it; it then commits, or rolls back on
 * any throwable, closes the connection and clears the slot. A transaction requested while one is
 * already active on the thread runs inside the outer one. Static helpers bind or unbind data
 * sources in JNDI under java:comp/env/jdbc/ and drop a database schema, for setup and test code.
 */
package org.fenrenex.database.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.fenrenex.database.G4ACallableTransaction;
import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.G4ATransaction;
import org.fenrenex.database.dialect.SqlDialect;
import org.fenrenex.database.impl.SqlDatabaseFactory;
import org.fenrenex.database.impl.TableDescriptor;

/**
 * SQL database factory that is based on a data source.
 */
public class JdbcDatabaseFactory extends SqlDatabaseFactory
{
    private final DataSource dataSource;

    /** Keeps the connection for transactions. */
    private ThreadLocal<Connection> transactionConnection;

    /**
     * Static, so it is shared by every registration in the JVM: the java:comp/env/jdbc subcontext
     * chain is created only on the first call, and unregistering a key does not reset it.
     */
    private static boolean jdbcContextCreated = false;

    public static void registerJndiDataSource(DataSource dataSource, String jndiKey)
    {
        try
        {
            // These system properties select the naming implementation for every later new
            // InitialContext in the JVM, including the one unregisterJdbcJndiKey creates.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
                "org.apache.naming.java.javaURLContextFactory");
            System.setProperty(Context.URL_PKG_PREFIXES,
                "org.apache.naming");
            InitialContext context = new InitialContext();
            if (!jdbcContextCreated)
            {
                context.createSubcontext("java:");
                context.createSubcontext("java:comp");
                context.createSubcontext("java:comp/env");
                context.createSubcontext("java:comp/env/jdbc");
                jdbcContextCreated = true;
            }
            // For example, the key "main" binds the data source at java:comp/env/jdbc/main, and
            // unregisterJdbcJndiKey("main") removes it again.
            context.bind("java:comp/env/jdbc/" + jndiKey, dataSource);
        }
        catch (NamingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Unregisters a bound object. */
    public static void unregisterJdbcJndiKey(String jndi)
    {
        try
        {
            InitialContext context = new InitialContext();
            context.unbind("java:comp/env/jdbc/" + jndi);
        }
        catch (NamingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Drops a hsqldb database completely. Do not use this in a production environment! */
    public static void clearHsqldbDatabase(DataSource dataSource)
    {
        try
        {
            Connection connection = dataSource.getConnection();
            Statement s = connection.createStatement();
            // CASCADE removes the PUBLIC schema together with every table and object in it.
            s.execute("DROP SCHEMA PUBLIC CASCADE");
            connection.close();
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    public JdbcDatabaseFactory(SqlDialect dialect, DataSource dataSource)
        throws G4ADatabaseException
    {
        super(dialect);
        this.dataSource = dataSource;
        // The ThreadLocal is created before init() runs, so any transaction or inTransaction call
        // made during init finds it ready.
        this.transactionConnection = new ThreadLocal<Connection>();
        init();
    }

    public void testTable(final String table)
    {
        try
        {
            // Outside a transaction there is no connection, so the method calls itself again
            // inside a new transaction and takes the else branch there.
            if (!inTransaction())
            {
                transaction(new G4ATransaction()
                {
                    @Override
                    public void run()
                    {
                        testTable(table);
                    }
                });
                return;
            }
            else
            {
                // The table name is put inside backquotes and the SQL goes through toQuery, like
                // the statements built by prepare, before the row count is printed to standard
                // error.
                PreparedStatement s = getTransactionConnection().prepareStatement(toQuery("SELECT COUNT(*) FROM `" + table + "`"));
                ResultSet rs = s.executeQuery();
                rs.next();
                System.err.println("rows in " + table + " : " +
                    rs.getInt(1));
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected G4ADatabase createDatabaseObject(TableDescriptor descriptor)
    {
        return new JdbcDatabase(this, descriptor);
    }

    @Override
    public void transaction(G4ATransaction transaction)
        throws G4ADatabaseException
    {
        // A nested call uses the outer connection and leaves the commit or rollback to the
        // outermost call, so an exception thrown here makes the outer transaction roll back all of
        // its work.
        if (inTransaction())
        {
            transaction.run();
        }
        else
        {
            try
            {
                Connection connection = dataSource.getConnection();
                connection.setAutoCommit(false);
                try
                {
                    transactionConnection.set(connection);
                    transaction.run();
                    connection.commit();
                }
                catch (Throwable e)
                {
                    try
                    {
                        connection.rollback();
                    }
                    catch (SQLException cause)
                    {
                        cause.printStackTrace();
                    }
                    throw new G4ADatabaseException(e);
                }
                finally
                {
                    try
                    {
                        connection.close();
                    }
                    catch (SQLException cause)
                    {
                        // ignore this
                        cause.printStackTrace();
                    }
                    finally
                    {
                        // Clearing the slot in this inner finally runs even when close fails, so
                        // inTransaction becomes false again and the next call opens a fresh
                        // connection.
                        transactionConnection.set(null);
                    }
                }

            }
            catch (SQLException e)
            {
                // This catch only sees failures from getConnection or setAutoCommit, before the
                // connection is stored for the thread.
                throw new G4ADatabaseException(e);
            }
        }
    }

    @Override
    public <V> V transaction(G4ACallableTransaction<V> transaction)
        throws G4ADatabaseException
    {
        if (inTransaction())
        {
            return transaction.call();
        }
        else
        {
            try
            {
                Connection connection = dataSource.getConnection();
                // The original auto-commit flag is recorded so it can be restored before the
                // connection is closed.
                boolean autoCommit = connection.getAutoCommit();
                if (autoCommit)
                {
                    connection.setAutoCommit(false);
                }
                try
                {
                    transactionConnection.set(connection);
                    V result = transaction.call();
                    connection.commit();
                    return result;
                }
                catch (Throwable e)
                {
                    try
                    {
                        connection.rollback();
                    }
                    catch (SQLException cause)
                    {
                        cause.printStackTrace();
                    }
                    throw new G4ADatabaseException(e);
                }
                finally
                {
                    try
                    {
                        if (autoCommit)
                            connection.setAutoCommit(true);
                        connection.close();
                    }
                    catch (SQLException cause)
                    {
                        // ignore this
                        cause.printStackTrace();
                    }
                    finally
                    {
                        transactionConnection.set(null);
                    }
                }
            }
            catch (SQLException e)
            {
                throw new G4ADatabaseException(e);
            }
        }
    }

    @Override
    public boolean inTransaction()
    {
        // The check applies per thread: a transaction open on one thread does not make another
        // thread's calls count as inside it.
        return transactionConnection.get() != null;
    }

    public Connection getTransactionConnection()
    {
        return transactionConnection.get();
    }

    @Override
    protected void executeSql(String sql) throws G4ADatabaseException
    {
        try
        {
            // Requires an active transaction on this thread, because the connection comes from the
            // ThreadLocal.
            Connection c = getTransactionConnection();
            c.prepareStatement(sql).execute();
        }
        catch (SQLException e)
        {
            throw new G4ADatabaseException(e);
        }
    }

    private boolean execute(Connection connection, String sql, Object... parameters) throws SQLException
    {
        // Prints every statement to standard error before running it, and the finally block closes
        // the statement whether or not it succeeds.
        System.err.println("EXECUTE: " + sql);
        PreparedStatement s = prepare(connection, sql, parameters);
        try
        {
            return s.execute();
        }
        finally
        {
            s.close();
        }
    }

    private PreparedStatement prepare(Connection connection, String sql, Object... parameters) throws SQLException
    {
        return prepare(connection, sql, false, parameters);
    }

    /**
     * generateKey chooses whether the driver keeps generated keys for getGeneratedKeys. A null
     * parameter array binds nothing, and values are bound in order starting at placeholder 1
     * without convertValueToDatabase.
     */
    private PreparedStatement prepare(Connection connection, String sql, boolean generateKey, Object... parameters) throws SQLException
    {
        PreparedStatement s = connection.prepareStatement(toQuery(sql), generateKey ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
        if (parameters != null)
        {
            int i = 0, n= parameters.length;
            for (; i < n; ++i)
                s.setObject(i + 1, parameters[i]);
        }
        return s;
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }
}
