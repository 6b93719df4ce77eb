package org.fenrenex.util;

/**
 * Marks a data structure that carries a version.
 */
public interface Versionable {

   /**
    * Returns the version of the data structure.
    */
   long getVersion();

   /**
    * Replaces the version that getVersion reports afterwards.
    */
   void setVersion(long version);
}
