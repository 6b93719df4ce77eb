package org.fenrenex.event;

/**
 * A listener with a dispatch priority; lower values are called first.
 */
public interface PrioritizedListener
{
   int getListenerPriority();
}
