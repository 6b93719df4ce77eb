package org.fenrenex.util.concurrent.predicategate;

/**
 * A thread waiting until its offered value is taken.
 */
public class OfferingThread<T> extends BlockedThread<T>
{
    private final T value;

    public OfferingThread(Thread thread, LoggingPredicateGate<T> gate, T value)
    {
        super(thread, gate);
        this.value = value;
    }

    @Override
    protected String describe()
    {
        return "offers " + value;
    }
}
