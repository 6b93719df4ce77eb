package org.fenrenex.event;

/**
 * A handle to a registered listener.
 */
public interface Subscription
{
   /**
    * Removes the listener.
    */
   void cancel();
}
