package org.fenrenex.util.concurrent.predicategate;

/**
 * A thread waiting at a logging gate.
 */
public abstract class BlockedThread<T>
{
    private final Thread thread;

    private final LoggingPredicateGate<T> gate;

    protected BlockedThread(Thread thread, LoggingPredicateGate<T> gate)
    {
        this.thread = thread;
        this.gate = gate;
    }

    public LoggingPredicateGate<T> getGate()
    {
        return gate;
    }

    /** What the thread waits for. */
    protected abstract String describe();

    @Override
    public String toString()
    {
        return " " + thread.getName() + " " + describe();
    }
}
