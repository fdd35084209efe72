package de.ralvoria.bedwars.libraries.configmanager2.objects;

/**
 * An empty line in a config file.
 */
public class EmptyLine extends Config {

	/**
	 * Empty name and null value: getName never matches a real key here, and getValue stays null.
	 */
	public EmptyLine(Tree<?> parent) {
		super("", parent, null, TYPE_EMPTY_LINE);
	}
}
