/*
 * Throws NullPointerException for a null object, using errMsg or, when that is null, a fixed
 * default message.
 */
package de.ralvoria.bedwars.util;

public class Preconditions {

	public static void requireNonNull(final Object obj) {
		requireNonNull(obj, null);
	}

	public static void requireNonNull(final Object obj, final String errMsg) {
		if (obj == null)
			throw new NullPointerException(errMsg == null ? "The input object is null. Please check the parameters!" : errMsg);
	}
}
