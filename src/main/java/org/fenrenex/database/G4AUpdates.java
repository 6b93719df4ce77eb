/*
 * Container annotation, kept at run time, that holds repeated G4AUpdate annotations on one type.
 */
package org.fenrenex.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface G4AUpdates {
	G4AUpdate[] value();
}
