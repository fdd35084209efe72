package de.ralvoria.bedwars.tools;

/**
 * A runnable whose body may throw any exception; the caller decides how to handle it.
 */
@FunctionalInterface
public interface ThrowingRunnable {

	/**
	 * May throw checked exceptions, which java.lang.Runnable cannot declare.
	 */
	void run() throws Exception;
}
