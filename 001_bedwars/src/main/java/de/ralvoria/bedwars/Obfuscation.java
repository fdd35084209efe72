package de.ralvoria.bedwars;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Markers for shrinking and renaming the shipped jar.
 */
public final class Obfuscation {

	/**
	 * Only holds the marker annotations, which keep CLASS retention, so it is never instantiated.
	 */
	private Obfuscation() { }

	/**
	 * The marked type and its members keep their names, since they are read by name (for example
	 * the fields that gson writes to and reads from the data files).
	 */
	@Retention(RetentionPolicy.CLASS)
	@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR })
	public @interface Keep {
	}
}
