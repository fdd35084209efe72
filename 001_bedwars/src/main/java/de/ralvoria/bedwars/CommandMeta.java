/*
 * Annotation for methods and constructors that carries a command name plus optional aliases and
 * usage strings, which default to empty arrays.
 */
package de.ralvoria.bedwars;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target({
		ElementType.METHOD,
		ElementType.CONSTRUCTOR
})
public @interface CommandMeta {
    String name();

    String[] aliases() default {};

    String[] usages() default {};
}
