/*
 * Declares an empty class with no fields or methods.
 */
package de.ralvoria.bedwars.api;

public class UpgradeTypeEventHandler {

}
