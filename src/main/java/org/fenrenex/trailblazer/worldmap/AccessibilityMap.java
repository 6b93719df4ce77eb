/*
 * Keeps a world-wide VisibilityQuadTree of accessibility flags, guards it with a read/write lock,
 * and persists it to one file. The constructor queues an asynchronous load through
 * BackgroundIOManager, which calls back into load(). Saves go through the same manager with a
 * delay and end in save(). Queries and toString take the read lock, while setAccessibility and
 * load take the write lock, so a load replaces tree contents only while no query or update is
 * running.
 */
package org.fenrenex.trailblazer.worldmap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.fenrenex.io.BackgroundIOManager;
import org.fenrenex.io.Loadable;
import org.fenrenex.io.Savable;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.geometry.Coordinates;
import org.fenrenex.trailblazer.quadtree.VisibilityQuadTree;

/**
 * Accessibility map
 */
public class AccessibilityMap implements Loadable, Savable
{

    private final static G4ALogger LOG = G4ALogger.getLogger(AccessibilityMap.class, LogLevel.INFO);

    private File file;

    private VisibilityQuadTree accessibilityTree;

    private ReentrantReadWriteLock lock;

    private BackgroundIOManager ioManager;

    public AccessibilityMap(File file)
    {
        this.file = file;
        // The tree is built before the load is queued, so queries that arrive before the file is
        // read are answered from this initial tree rather than failing.
        accessibilityTree = new VisibilityQuadTree(0, 0, Coordinates.WORLD_WIDTH, Coordinates.SECTOR_SIZE, true);
        lock = new ReentrantReadWriteLock();
        ioManager = new BackgroundIOManager("AccessibilityMap");
        loadInBackground();
    }

    /**
     * Hands out the shared tree itself; calls made on it directly do not go through this map's
     * lock.
     */
    public VisibilityQuadTree getAccessibilityTree()
    {
        return accessibilityTree;
    }

    public int getAccessibility(int x, int y, int k)
    {
        // The read lock lets many queries run together while excluding setAccessibility and load;
        // the finally block releases it even if the tree throws.
        lock.readLock().lock();
        try
        {
            return accessibilityTree.getVisibility(x, y, k);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    public int getAccessibility(int x, int y, int width, int height)
    {
        lock.readLock().lock();
        try
        {
            return accessibilityTree.getVisibility(x, y, width, height);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    public void setAccessibility(int x, int y, int k, boolean flag)
    {
        // The write lock makes the update exclusive against queries, load and save.
        lock.writeLock().lock();
        try
        {
            accessibilityTree.setVisibility(x, y, k, flag);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    @SuppressWarnings("resource")
    @Override
    public void load() throws IOException
    {
        // A missing file is not an error: a warning is logged and the initial tree is kept, as on
        // a first run.
        if (!file.exists())
        {
            LOG.warn("file %s does not exist", file);
            return;
        }
        // The write lock is taken after the existence check and held for the whole read, so no
        // query ever sees a half-read tree.
        lock.writeLock().lock();
        try
        {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
            accessibilityTree.read(inputStream);
            inputStream.close();
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    private void loadInBackground()
    {
        ioManager.loadInBackground(this);
    }

    /**
     * Scheduling is left to the IO manager; millis is passed through as its delay, and the manager
     * later calls save().
     */
    public void saveInBackground(long millis)
    {
        ioManager.saveInBackground(this, millis);
    }

    public String toString()
    {
        lock.readLock().lock();
        try
        {
            return accessibilityTree.toString();
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    @SuppressWarnings("resource")
    @Override
    public void save() throws IOException
    {
        LOG.info("saving accessibility map");
        try
        {
            LOG.info("before lock");
            // A read lock is enough because writing the tree to a file does not change it; updates
            // wait until the file is written.
            lock.readLock().lock();
            LOG.info("after lock");
            try
            {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                LOG.info("openened %s for writing", file);
                BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream);
                accessibilityTree.write(outputStream);
                outputStream.close();
                LOG.info("done writing to %s", file);
            }
            finally
            {
                lock.readLock().unlock();
            }
        }
        catch (IOException e)
        {
            // IOException is rethrown so the IO manager sees the failure.
            e.printStackTrace();
            throw e;
        }
        catch (Throwable t)
        {
            // Any other Throwable is printed and swallowed, so save returns normally.
            t.printStackTrace();
        }
    }
}
