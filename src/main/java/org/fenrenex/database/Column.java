/*
 * Field annotation kept at run time that carries column flags, each false by default, for
 * reflection to read.
 */
package org.fenrenex.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	boolean primaryKey() default false;

	boolean nullable() default false;

	boolean key() default false;

	boolean document() default false;

	boolean unique() default false;
	
	boolean longtext() default false;

}
