package org.fenrenex.util;

/**
 * A callback.
 */
public interface Callback<T> {
   /**
    * Called with a parameter.
    * @param p  the parameter
    * @throws Exception  a callback may declare throwing exceptions.
    */
   void callback(T p) throws Exception;
}
