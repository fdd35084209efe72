package de.ralvoria.bedwars;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static field of Config2 as an entry of config.yml. lines are the comment lines written
 * above the entry.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigDoc {

	String[] lines() default {};

	/**
	 * Whether the entry is part of the values that are handed out to others (e.g. the web setup).
	 */
	boolean exported() default true;

	/**
	 * Whether the value is written as a list of lines.
	 */
	boolean listed() default false;

	/**
	 * Whether the entry may be missing from the file without a warning.
	 */
	boolean optional() default false;
}
