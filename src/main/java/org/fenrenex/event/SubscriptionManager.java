/*
 * Gathers subscriptions and cancels them in the order they were added; both methods share one
 * lock.
 */
package org.fenrenex.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects subscriptions and cancels them all at once.
 */
public class SubscriptionManager
{
   private final List<Subscription> subscriptions = new ArrayList<>();

   public synchronized void add(Subscription subscription)
   {
      subscriptions.add(subscription);
   }

   public synchronized void cancelSubscriptions()
   {
      for (Subscription subscription : subscriptions)
         subscription.cancel();
      // Cleared after cancelling, so a second call does not cancel the same subscriptions again.
      subscriptions.clear();
   }
}
