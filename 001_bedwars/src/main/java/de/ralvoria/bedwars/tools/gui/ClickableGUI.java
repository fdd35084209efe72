package de.ralvoria.bedwars.tools.gui;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * A GUI made of a grid of clickable items: {@link #getWidth()} columns and {@link #getHeight()}
 * rows. A slot is counted row by row: slot = y * width + x.
 */
public abstract class ClickableGUI extends GUI {

	protected ClickableGUI(String title) {
		super(title);
	}

	public abstract int getWidth();

	public abstract int getHeight();

	/**
	 * How many slots the grid has.
	 */
	public int getSize() {
		return getWidth() * getHeight();
	}

	public abstract @Nullable GUIItem getItem(int slot);

	public @Nullable GUIItem getItem(int x, int y) {
		// A position outside the grid gives null rather than failing.
		if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
			return null;

		// E.g. column 2 of row 1 in a grid nine wide is slot 11.
		return getItem(y * getWidth() + x);
	}

	/**
	 * Puts the item into the slot; null empties it.
	 */
	public abstract void setItem(@Nullable GUIItem item, int slot);

	/**
	 * Puts the item at the position; null empties it. Whether a row below the last one may be
	 * used (and the GUI grows) decides {@link #setItem(GUIItem, int)}.
	 */
	public void setItem(@Nullable GUIItem item, int x, int y) {
		if (x < 0 || x >= getWidth())
			throw new IndexOutOfBoundsException("x " + x + " is outside of 0 to " + (getWidth() - 1));
		// Only the lower bound of y is checked here; rows below the last one are left to
		// setItem(GUIItem, int).
		if (y < 0)
			throw new IndexOutOfBoundsException("y " + y + " is negative");

		setItem(item, y * getWidth() + x);
	}
}
