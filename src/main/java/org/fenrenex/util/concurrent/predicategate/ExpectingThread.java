package org.fenrenex.util.concurrent.predicategate;

import org.fenrenex.util.predicate.Predicate;

/**
 * A thread waiting for a value that satisfies its predicate.
 */
public class ExpectingThread<T> extends BlockedThread<T>
{
    private final Predicate<T> predicate;

    public ExpectingThread(Thread thread, LoggingPredicateGate<T> gate, Predicate<T> predicate)
    {
        super(thread, gate);
        this.predicate = predicate;
    }

    @Override
    protected String describe()
    {
        return "expects " + predicate;
    }
}
