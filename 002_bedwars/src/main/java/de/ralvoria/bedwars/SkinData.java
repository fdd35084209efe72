/*
 * Empty common supertype for all hologram skin data classes.
 */
package de.ralvoria.bedwars;

public class SkinData {
}
