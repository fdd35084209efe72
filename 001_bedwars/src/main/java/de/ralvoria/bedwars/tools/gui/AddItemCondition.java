package de.ralvoria.bedwars.tools.gui;

/**
 * Decides whether an item may be added at a position of a GUI (column x, row y).
 */
@FunctionalInterface
public interface AddItemCondition {

	boolean isAllowed(int x, int y);

	/**
	 * Allows the positions of the rectangle from (minX, minY) to (maxX, maxY), both included.
	 */
	public static AddItemCondition within(int minX, int maxX, int minY, int maxY) {
		// The bounds are inclusive, e.g. within(1, 7, 0, 2) allows columns 1 to 7 of rows 0 to 2.
		return (x, y) -> x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	/**
	 * Allows the rows from minY to maxY, both included.
	 */
	public static AddItemCondition withinY(int minY, int maxY) {
		// Any column of those rows is allowed.
		return (x, y) -> y >= minY && y <= maxY;
	}
}
