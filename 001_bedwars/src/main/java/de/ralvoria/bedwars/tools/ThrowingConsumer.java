package de.ralvoria.bedwars.tools;

/**
 * A consumer whose body may throw any exception; the caller decides how to handle it.
 */
@FunctionalInterface
public interface ThrowingConsumer<T> {

	/**
	 * May throw checked exceptions, which java.util.function.Consumer cannot declare.
	 */
	void accept(T t) throws Exception;
}
