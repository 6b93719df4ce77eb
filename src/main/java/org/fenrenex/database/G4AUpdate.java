/*
 * Repeatable type annotation kept at run time that pairs a version and a type with a list of
 * command strings; repeats collect into G4AUpdates.
 */
package org.fenrenex.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(G4AUpdates.class)
public @interface G4AUpdate {

	public int version();

	public String type();

	public String[] commands();
}
