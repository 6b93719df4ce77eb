/*
 * Accepts any value and prints as "any", so a thread waiting on it describes itself as "expects
 * any".
 */
package org.fenrenex.util.predicate;

/** Accepts every value. */
public class Success<T> implements Predicate<T>
{
    @Override
    public boolean evaluate(T value)
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "any";
    }
}
