/*
 * Marker annotation for types, kept at run time so reflection can find it.
 */
package org.fenrenex.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ChildDocument {
}
