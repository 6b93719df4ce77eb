package org.fenrenex.util;

/** A simple mutable count. */
public class Counter {

   private int count;

   public void increaseCount() {
      count++;
   }

   public int getCount() {
      return count;
   }
}
