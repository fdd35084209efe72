package de.ralvoria.bedwars.api;

/**
 * Version number of the server internals, exposed as a plain int.
 */
public interface NMSAPI {

	/**
	 * Get the version number in integer form
	 * @return the version number
	 */
	int getVersion();
}
