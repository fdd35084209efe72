/*
 * Marker annotation for methods, constructors and types. With CLASS retention it is written to
 * class files but not available by reflection at run time, and @Documented puts it into generated
 * Javadoc.
 */
package de.ralvoria.bedwars;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
