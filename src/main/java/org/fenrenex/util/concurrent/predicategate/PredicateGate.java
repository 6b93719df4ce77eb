package org.fenrenex.util.concurrent.predicategate;

import org.fenrenex.util.predicate.Predicate;

/**
 * A rendezvous between threads: one thread offers values, another waits for a value that
 * satisfies its predicate.
 */
public interface PredicateGate<T>
{
    /** Waits for any offered value and returns it. */
    T expect();

    /** Waits for an offered value that satisfies the predicate and returns it. */
    T expect(Predicate<T> predicate);

    /** The same, with a tag that tells where the wait comes from. */
    T expect(Predicate<T> predicate, Throwable tag);

    /** Hands a value to a waiting expect; may block until it is taken. */
    void offer(T value);

    /** The same, with a throwable that tells where the offer comes from. */
    void offer(T value, Throwable throwable);
}
