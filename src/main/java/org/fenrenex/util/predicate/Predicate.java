/*
 * A yes-or-no test on one value; gates match offered values against it.
 */
package org.fenrenex.util.predicate;

public interface Predicate<T>
{
    boolean evaluate(T value);
}
