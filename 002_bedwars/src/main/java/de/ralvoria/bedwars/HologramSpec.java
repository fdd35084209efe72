/*
 * Common type for skin data that carries a name, with a chainable setter.
 */
package de.ralvoria.bedwars;

public interface HologramSpec {

	HologramSpec setName(String name);
}
