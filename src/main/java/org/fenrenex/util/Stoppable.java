package org.fenrenex.util;

/** A handle to something running that can be stopped. */
public interface Stoppable {
   void stop();
}
