/*
 * A GUI element of the arena picker that fills a rectangle of chest-GUI slots with one decorative
 * item and ignores arena conditions. load reads and checks two corners and an item from a config
 * section and stores the corners sorted. A negative y counts from the page's bottom, so isInside
 * and fill turn it into a row against the page height each time. When the item has placeholders,
 * each fill makes a copy filled in for the page's player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class AreaDecoElement implements GUIElement {
	public static final String TYPE_ID = "area-deco";
	/**
	 * Set by load with min <= max per axis; minY and maxY may still be negative, where -1 stands
	 * for the last row (height + -1).
	 */
	private int minX, minY, maxX, maxY;
	private GUIItem item;
	private boolean hasPlaceholders;

	@Override
	public String getId() {
		return TYPE_ID;
	}

	@Override
	public void setCondition(@Nullable ArenaCondition condition) {
		// not affected by conditions
	}

	@Override
	public boolean isInside(int x, int y, int height) {
		if(x < minX || x > maxX)
			return false;

		// The converted bounds are sorted again because conversion can swap them: with height 4,
		// minY -1 and maxY 2 become 3 and 2, so rows 2 to 3 count as inside.
		final int minYParsed = Math.min(minY < 0 ? height + minY : minY, maxY < 0 ? height + maxY : maxY);
		final int maxYParsed = Math.max(minY < 0 ? height + minY : minY, maxY < 0 ? height + maxY : maxY);

		if(y < minYParsed || y > maxYParsed)
			return false;

		return true;
	}

	@Override
	public void load(final ConfigurationSection section) {
		if(!section.contains("x1"))
			throw new BedwarsRuntimeException("Missing \"x1\" config");

		if(!section.contains("y1"))
			throw new BedwarsRuntimeException("Missing \"y1\" config");

		if(!section.contains("x2"))
			throw new BedwarsRuntimeException("Missing \"x2\" config");

		if(!section.contains("y2"))
			throw new BedwarsRuntimeException("Missing \"y2\" config");

		if(!section.contains("item"))
			throw new BedwarsRuntimeException("Missing \"item\" config");

		if(!section.isInt("x1"))
			throw new BedwarsRuntimeException("Value of \"x1\" config is not an integer");

		if(!section.isInt("y1"))
			throw new BedwarsRuntimeException("Value of \"y1\" config is not an integer");

		if(!section.isInt("x2"))
			throw new BedwarsRuntimeException("Value of \"x2\" config is not an integer");

		if(!section.isInt("y2"))
			throw new BedwarsRuntimeException("Value of \"y2\" config is not an integer");

		if(!section.isString("item"))
			throw new BedwarsRuntimeException("Value of \"item\" config is not a string");

		{
			final ItemStack itemStack = ItemUtils.parseItem(section.getString("item"));

			if(itemStack == null)
				throw new BedwarsRuntimeException("Value inside \"item\" is not a valid item");

			this.item = new GUIItem(itemStack, ClickListener.Silent.INSTANCE);
			// Worked out once here so that itemFor can skip cloning when the item has no
			// placeholders.
			this.hasPlaceholders = ParseUtil.hasPlaceholders(itemStack);
		}

		final int x1 = section.getInt("x1");
		final int y1 = section.getInt("y1");
		final int x2 = section.getInt("x2");
		final int y2 = section.getInt("y2");

		// x must be a column of the chest GUI, 0 to WIDTH-1; y may be -5 to MAX_HEIGHT-1,
		// negatives read from the bottom.
		if(x1 < 0 || x1 >= ChestGUI.WIDTH)
			throw new BedwarsRuntimeException("\"x\" must be between 0 and 8");

		if(y1 < -5 || y1 >= ChestGUI.MAX_HEIGHT)
			throw new BedwarsRuntimeException("\"y\" must be between -5 and 5");

		if(x2 < 0 || x2 >= ChestGUI.WIDTH)
			throw new BedwarsRuntimeException("\"x\" must be between 0 and 8");

		if(y2 < -5 || y2 >= ChestGUI.MAX_HEIGHT)
			throw new BedwarsRuntimeException("\"y\" must be between -5 and 5");

		// Sorting lets the corners be given in either order; y is sorted again after conversion,
		// since that depends on the page height.
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
	}

	@Override
	public void fill(final ArenasGui page) {
		// get item and update
		final GUIItem item = this.itemFor(page);

		// get y in graphic space
		final int height = page.getHeight();
		// The same conversion as in isInside, so the slots that are filled match the slots that
		// count as inside.
		final int minYParsed = Math.min(minY < 0 ? height + minY : minY, maxY < 0 ? height + maxY : maxY);
		final int maxYParsed = Math.max(minY < 0 ? height + minY : minY, maxY < 0 ? height + maxY : maxY);

		// set area
		for(int x = minX; x <= maxX; x++) {
			for(int y = minYParsed; y <= maxYParsed; y++)
				page.setItem(item, x, y);
		}
	}

	@Override
	public boolean fillAt(final ArenasGui page, final int x, final int y) {
		// Sets the item at the given slot without checking the rectangle and always reports
		// success.
		page.setItem(this.itemFor(page), x, y);

		return true;
	}

	private GUIItem itemFor(final ArenasGui page) {
		if(this.hasPlaceholders) {
			// The template is cloned before placeholders are replaced, so it keeps its
			// placeholders for other players' pages.
			final ItemStack itemStack = this.item.getItem().clone();
			return new GUIItem(ParseUtil.replacePlaceholders(itemStack, page.getPlayer()), this.item.getListener());
		}

		return this.item;
	}

	@Override
	public AreaDecoElement copy() {
		try {
			// The inherited clone copies fields shallowly, so the item is cloned afterwards to
			// keep the copy from sharing it; on failure the trace is printed and null returned.
			final AreaDecoElement copy = (AreaDecoElement) super.clone();
			copy.item = this.item.clone();
			return copy;
		} catch(final CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Defers to copy, which calls the inherited clone, so the two methods do not call each
		// other in a loop.
		return this.copy();
	}
}
