package de.ralvoria.bedwars;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Starts a new section of config.yml at the annotated Config2 field; section is the title written
 * above it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigSection {

	/**
	 * Required, as it has no default; every use must give a title.
	 */
	String section();
}
