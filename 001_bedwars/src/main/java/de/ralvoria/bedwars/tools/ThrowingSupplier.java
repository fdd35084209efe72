package de.ralvoria.bedwars.tools;

/**
 * A supplier whose body may throw any exception; the caller decides how to handle it.
 */
@FunctionalInterface
public interface ThrowingSupplier<T> {

	/**
	 * May throw checked exceptions, which java.util.function.Supplier cannot declare.
	 */
	T get() throws Exception;
}
