package de.ralvoria.bedwars.tools;

/**
 * Argument checks. Each failed check throws an {@link IllegalArgumentException}.
 */
public class Validate {

	/**
	 * Holds only static checks, so it is never instantiated.
	 */
	private Validate() { }

	/**
	 * Fails when the object is null.
	 *
	 * @param object the argument to check
	 * @param name the argument's name, used in the message
	 * @throws IllegalArgumentException if the object is null
	 */
	public static void notNull(Object object, String name) {
		if (object == null)
			throw new IllegalArgumentException(name + " may not be null");
	}

	/**
	 * Fails when the array or any of its entries is null.
	 *
	 * @param array the argument to check
	 * @param name the argument's name, used in the message
	 * @throws IllegalArgumentException if the array or one of its entries is null
	 */
	public static void notNullDeep(Object[] array, String name) {
		// The array is checked first, so a null array fails with its own message rather than a
		// NullPointerException in the loop.
		notNull(array, name);

		for (int i = 0; i < array.length; i++) {
			// The message names the index, e.g. "items[2] may not be null".
			if (array[i] == null)
				throw new IllegalArgumentException(name + "[" + i + "] may not be null");
		}
	}

	/**
	 * Fails when the condition is false.
	 *
	 * @param condition what must hold
	 * @param message what is wrong when it doesn't
	 * @throws IllegalArgumentException if the condition is false
	 */
	public static void isTrue(boolean condition, String message) {
		if (!condition)
			throw new IllegalArgumentException(message);
	}
}
