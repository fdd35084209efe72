package de.ralvoria.bedwars;

/**
 * Base of the placeholders of the older placeholder system: each has a kind (PlaceholderType) and
 * gives its text for an arena, or for a value of type T that its kind provides.
 */
public abstract class PlaceholderBase<T> {

	public abstract PlaceholderType getType();

	/**
	 * Text for the arena as a whole; formatValue gives the text for one value of type T instead.
	 */
	public abstract String format(Arena2 arena);

	public abstract String formatValue(T value);
}
