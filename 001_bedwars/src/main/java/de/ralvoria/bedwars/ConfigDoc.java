package de.ralvoria.bedwars;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static field of Config2 as an entry of config.yml, named after the field with '_'
 * written as '-'. ConfigManager2 reads and writes the annotated fields; lines are the comment
 * lines written above the entry.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigDoc {

	/**
	 * Empty by default, so the entry is written with no comment lines above it. The annotation is
	 * kept at runtime because the fields are found by reading their annotations while the plugin
	 * runs.
	 */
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

	/**
	 * Entries with sync=true are read first, before the others.
	 */
	boolean sync() default false;

	/**
	 * The former name of the entry, which is still read when the entry itself is missing.
	 */
	String oldKey() default "";

	/**
	 * Whether the names that the value may take are listed below the comment lines.
	 */
	boolean listNames() default false;

	/**
	 * Whether a text value is stored in lowercase.
	 */
	boolean lowercase() default false;

	/**
	 * Whether a text value holds '&amp;' color codes, which are turned into colors when read.
	 */
	boolean formatted() default false;
}
