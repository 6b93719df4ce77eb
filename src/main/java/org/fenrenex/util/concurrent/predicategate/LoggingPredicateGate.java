package org.fenrenex.util.concurrent.predicategate;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.util.predicate.Predicate;
import org.fenrenex.util.predicate.Success;

/**
 * Logs all activities at a gate, and displays a list of blocked threads.
 */
public class LoggingPredicateGate<T> implements PredicateGate<T>
{
    /**
     * Blocked threads are recorded in an array. This constant limits the size
     * of the array, and thereby the maximum number of threads that can be
     * simultaneously waiting at logging gates.
     */
    private static final int MAX_THREADS = 256;

    /**
     * Used to signal the display thread that the set of blocked threads has
     * changed.
     */
    static boolean changed;

    /**
     * Used to signal the display thread to quit.
     */
    static boolean end;

    /**
     * The array to record blocked threads in. Is manipulated by
     * {@link #addBlockedThread(BlockedThread)} and
     * {@link #removeBlockedThread(int)}.
     */
    static final BlockedThread<?>[] blockedThreads =
        new BlockedThread<?>[MAX_THREADS];

    /** Marks the used slots of {@link #blockedThreads}; also serves as lock. */
    static final BitSet occupiedThreadSlots = new BitSet(MAX_THREADS);

    /**
     * Start the display thread that checks every 5 seconds and prints the
     * blocked threads when they have changed.
     */
    static
    {
        Thread displayThread = new Thread("BlockedThreadDisplayer")
        {
            @Override
            public void run()
            {
                do
                {
                    // The changed flag is tested and cleared under the same lock that add and
                    // remove hold, so no change can slip in between printing and clearing it. The
                    // nested lock taken in getBlockedThreads is reentrant.
                    synchronized (occupiedThreadSlots)
                    {
                        if (changed)
                        {
                            // When no thread is blocked this prints an empty string, so the last
                            // removal produces no output.
                            System.err.print(printBlockedThreads());
                            changed = false;
                        }
                    }

                    // Sleep 5 seconds.
                    try
                    {
                        Thread.sleep(5000L);
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt only cuts one sleep short; the loop keeps running.
                        ex.printStackTrace();
                    }
                }
                while (!end);
            }
        };
        // As a daemon, this thread never keeps the JVM from exiting, even while end stays false.
        displayThread.setDaemon(true);
        displayThread.start();
    };

    /**
     * ID for the next predicate gate to be created. May be accessed concurrently,
     * but no synchronization is supplied for. If a collision occurs, it will
     * make a mess of the log, but not much else.
     */
    private static int nextGateId = 0;

    private final PredicateGate<T> delegate;

    private final G4ALogger logger;

    private final String name;

    private final int gateId;

    /**
     * Create a new predicate gate that logs all activities and displays a list of
     * all blocked threads.
     * 
     * @param <T> Unknown type of the objects passing this gate.
     * @param delegate the delegate predicate gate, for which all actions will be logged.
     * @param logger the logger to log to.
     * @param name the name of this gate to be printed in the log.
     * @return the newly created logging predicate gate.
     */
    public static <T> LoggingPredicateGate<T> create(PredicateGate<T> delegate,
        G4ALogger logger, String name)
    {
        return new LoggingPredicateGate<T>(delegate, logger, name);
    }

    /**
     * Add a blocked thread to the set of blocked threads.
     * 
     * @param <T> Unknown type of the objects passing the gate.
     * @param blockedThread the blocked thread to be added to the set.
     * @return an opaque ID to pass to {@link #removeBlockedThread(int)} once the
     *         thread is unblocked.
     */
    private static <T> int addBlockedThread(BlockedThread<T> blockedThread)
    {
        synchronized (occupiedThreadSlots)
        {
            // Get the first free slot in the array.
            int slot = occupiedThreadSlots.nextClearBit(0);
            // Once all 256 slots are taken, nextClearBit returns MAX_THREADS, so the 257th
            // simultaneous waiter fails here before anything is recorded.
            if (slot >= MAX_THREADS)
                throw new RuntimeException("too many threads.");

            // The lowest free slot is reused. For example, with slots 0, 1 and 2 taken and 1
            // released, the next add gets 1.
            blockedThreads[slot] = blockedThread;
            occupiedThreadSlots.set(slot);
            changed = true;
            return slot;
        }
    }

    /**
     * Remove a blocked thread from the set of blocked threads.
     * 
     * @param slot the opaque id identifying the thread in the set as returned by
     *        {@link #addBlockedThread(BlockedThread)}.
     */
    private static void removeBlockedThread(int slot)
    {
        // The slot must come from addBlockedThread and be removed only once. A second removal
        // would clear whichever thread has since taken that slot.
        synchronized (occupiedThreadSlots)
        {
            blockedThreads[slot] = null;
            occupiedThreadSlots.clear(slot);
            changed = true;
        }
    }

    /**
     * Get the currently blocked threads.
     * 
     * @return a collection of all currently blocked threads.
     */
    public static Collection<BlockedThread<?>> getBlockedThreads()
    {
        synchronized (occupiedThreadSlots)
        {
            // The copy is built under the lock, so callers can iterate it without holding the
            // lock.
            Collection<BlockedThread<?>> result =
                new ArrayList<BlockedThread<?>>();
            // The i++ moves past the slot just visited. nextSetBit returns -1 after the last set
            // bit, which ends the loop. Results come out in slot order.
            for (int i = occupiedThreadSlots.nextSetBit(0); i >= 0; i++, i =
                occupiedThreadSlots.nextSetBit(i))
            {
                result.add(blockedThreads[i]);
            }
            return result;
        }
    }

    /**
     * Get a text representation of the set of blocked threads.
     * 
     * @return the created text.
     */
    public static String printBlockedThreads()
    {
        StringBuilder sb = new StringBuilder();
        Collection<BlockedThread<?>> blockedThreads = getBlockedThreads();
        if (!blockedThreads.isEmpty())
        {
            // Only print something if at least one thread is blocked.
            sb.append("*** BLOCKED THREADS ***\n");
            for (BlockedThread<?> blockedThread : blockedThreads)
            {
                // The logger name is right-aligned in at least 20 characters. A 9-character name
                // gets 11 leading spaces, and longer names are not cut.
                sb.append(String.format("[%20s]", blockedThread.getGate()
                    .getLogger().getName()));
                sb.append(blockedThread.toString());
                sb.append("\n");
            }
            sb.append("***********************\n");
        }
        return sb.toString();
    }

    /**
     * Constructor.
     * 
     * @param delegate the delegate predicate gate, for which all actions will be logged.
     * @param logger the logger to log to.
     * @param name the name of this gate to be printed in the log.
     */
    public LoggingPredicateGate(PredicateGate<T> delegate, G4ALogger logger,
        String name)
    {
        this.delegate = delegate;
        this.logger = logger;
        this.name = name;
        // The id tells apart gates that share a name in the log.
        this.gateId = nextGateId++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T expect()
    {
        return expect(new Success<T>());
    }

    /**
     * Same as {@link #expect(Predicate)}, but logs activity and adds the thread
     * to the list of blocked threads.
     * 
     * {@inheritDoc}
     */
    @Override
    public T expect(Predicate<T> predicate, Throwable tag)
    {
        logger.trace("Expecting at gate " + name + "[" + gateId + "]: "
            + predicate);
        // The thread is registered before the delegate call can block and removed only after it
        // returns or throws. It stays listed for the whole wait.
        int slot =
            addBlockedThread(new ExpectingThread<T>(Thread.currentThread(),
                this, predicate));
        T result;
        try
        {
            result = delegate.expect(predicate, tag);
        }
        finally
        {
            removeBlockedThread(slot);
        }
        logger.trace("Expect success at " + name + "[" + gateId + "]: "
            + result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T expect(Predicate<T> predicate)
    {
        return expect(predicate, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void offer(T tag)
    {
        offer(tag, null);
    }

    /**
     * Same as {@link #offer(Object)} except logs all activity.
     * 
     * {@inheritDoc}
     */
    @Override
    public void offer(T tag, Throwable throwable)
    {
        logger.trace("Offer at gate     " + name + "[" + gateId + "]: " + tag);
        // Offers are recorded the same way, so a thread waiting inside delegate.offer also shows
        // in the list.
        int slot =
            addBlockedThread(new OfferingThread<T>(Thread.currentThread(),
                this, tag));
        try
        {
            delegate.offer(tag, throwable);
        }
        finally
        {
            removeBlockedThread(slot);
        }
        logger.trace("Offer success at  " + name + "[" + gateId + "]: " + tag);
    }

    /**
     * Get the logger to use for this gate.
     * 
     * @return the logger of this gate.
     */
    public G4ALogger getLogger()
    {
        return logger;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "LoggingPredicateGate[id=" + gateId + ", name=" + name + "]";
    }
}
