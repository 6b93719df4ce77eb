package org.fenrenex.util;

public class ThreadUtil {

   /** Prints the current thread's stack to System.err, headed by the label (a debugging aid). */
   public static void printStackTrace(String label) {
      new Throwable(label + " in thread " + Thread.currentThread().getName()).printStackTrace();
   }
}
