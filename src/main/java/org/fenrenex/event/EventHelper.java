package org.fenrenex.event;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Generic helper to implement event/listener semantics.
 * 
 * @param <L> the listener interface
 */
public class EventHelper<L>
{
   private L delegate;

   private final Class<L> listenerInterface;

   private Comparator<L> comparator;

   private final List<L> listeners;
   
   public EventHelper(Class<L> listenerInterface)
   {
      this.listenerInterface = listenerInterface;
      // Orders listeners by ascending priority. PrioritizedListener wins over the ListenerPriority
      // annotation, and a listener with neither gets 0.
      comparator = new Comparator<L>()
      {
         @Override
         public int compare(L a, L b)
         {
            int pa = getPriority(a);
            int pb = getPriority(b);
            return Integer.signum(pa - pb);
         }

         private int getPriority(L object)
         {
            if (object instanceof PrioritizedListener)
            {
               return ((PrioritizedListener) object).getListenerPriority();
            }
            ListenerPriority ann = object.getClass().getAnnotation(ListenerPriority.class);
            if (ann != null)
               return ann.value();
            else
               return 0;
         }

      };
      listeners = new ArrayList<>();
   }

   public synchronized void addListener(L listener)
   {
      // Scans from the end and inserts after the last listener whose priority is not higher. This
      // keeps the list sorted, and equal priorities keep registration order. Example: priorities
      // [0, 5, 5] plus a new 5 goes to index 3.
      for (int i = listeners.size() - 1; i >= 0; i--)
      {
         if (comparator.compare(listeners.get(i), listener) <= 0)
         {
            listeners.add(i + 1, listener);
            return;
         }
      }
      listeners.add(0, listener);
   }

   public void removeListener(L listener)
   {
      synchronized (this)
      {
         // Matches by identity, not equals, and removes only the first occurrence, so a listener
         // added twice stays once.
         Iterator<L> it = listeners.iterator();
         while (it.hasNext())
         {
            if (it.next() == listener)
            {
               it.remove();
               return;
            }
         }
      }
   }

   /**
    * Register a new listener, and return a subscription which can be canceled
    * later for removal.
    */
   public Subscription subscribe(L listener)
   {
      addListener(listener);
      // Cancelling the subscription removes exactly this listener instance.
      return () -> removeListener(listener);
   }

   /**
    * Get a snapshot copy of the list of listeners.
    * 
    * It locks this helper, as adding and removing listeners do.
    */
   @SuppressWarnings("unchecked")
   // the cast is safe because an L[] is generated that is based on the L class
   protected synchronized L[] getListeners()
   {
      // reflection hack to create array of the correct type without knowing L
      L[] array = (L[]) Array.newInstance(listenerInterface, listeners.size());
      // Dispatch loops over this copy, so listeners added or removed during an event do not affect
      // the current round.
      return listeners.toArray(array);
   }

   Class<L> getListenerInterface()
   {
      return listenerInterface;
   }

   @SuppressWarnings("unchecked")
   private L createDelegate()
   {
      try
      {
         HelperDelegateInvocationHandler invocationHandler = new HelperDelegateInvocationHandler();
         return (L) Proxy.newProxyInstance(EventHelper.class.getClassLoader(), new Class[] { listenerInterface }, invocationHandler);
      }
      catch (IllegalArgumentException e)
      {
         // should happen only if a class cannot be loaded from the classloader,
         // which is not really possible
         throw new RuntimeException(e);
      }
   }

   /**
    * The proxy is built lazily, once, on first use.
    */
   public L getDelegate()
   {
      if (delegate == null)
      {
         synchronized (this)
         {
            if (delegate == null)
               delegate = createDelegate();
         }
      }
      return delegate;
   }

   public int getListenerCount()
   {
      return listeners.size();
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      for (L listener : listeners)
      {
         if (first) first = false;
         else sb.append(',');
         
         sb.append(listener.getClass());
      }
      return sb.toString();
   }

   class HelperDelegateInvocationHandler implements InvocationHandler
   {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
         // Interface methods fan out to every listener in priority order. Other methods, such as
         // those of Object, run on the handler itself. A listener that throws stops the remaining
         // ones.
         if (method.getDeclaringClass() == getListenerInterface())
         {
            for (L listener : getListeners())
            {
               method.invoke(listener, args);
            }
         }
         else
            method.invoke(this, args);
         // Listener return values are discarded; the proxy call always yields null.
         return null;
      }
   }

}
