package org.fenrenex.util;

/** A generic operation on an object. */
public interface Operation<T> {
   /** Perform an operation on the object. */
   boolean perform(T o);
}
