package de.ralvoria.bedwars.tools.gui.type;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.ClickableGUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A chest window of 9 columns and up to 6 rows. Items can be put at a position or added to the
 * first free one; adding grows the chest by rows as needed. Players who have it open see changes
 * at once.
 */
public class ChestGUI extends ClickableGUI {

	public static final int WIDTH = 9;
	/**
	 * Together with WIDTH, this gives at most 54 slots, numbered 0 to 53.
	 */
	public static final int MAX_HEIGHT = 6;

	private int height;
	private GUIItem[] items;
	private final Map<Player, Inventory> openInventories = new HashMap<>();

	/**
	 * An empty chest without rows and title; rows come with the items.
	 */
	public ChestGUI() {
		this(0, "");
	}

	public ChestGUI(int height) {
		this(height, "");
	}

	public ChestGUI(int height, String title) {
		super(title);

		checkHeight(height);

		this.height = height;
		// Slot = y * WIDTH + x, so a chest of height 3 has 27 slots and (2, 1) is slot 11.
		this.items = new GUIItem[height * WIDTH];
	}

	private static void checkHeight(int height) {
		if (height < 0 || height > MAX_HEIGHT)
			throw new IllegalArgumentException("height must be between 0 and " + MAX_HEIGHT + ", is " + height);
	}

	@Override
	public int getWidth() {
		return WIDTH;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	/**
	 * Items in rows that are cut off are dropped. Players who have the chest open get it in the
	 * new size the next time it is opened.
	 */
	public void setHeight(int height) {
		checkHeight(height);

		final GUIItem[] newItems = new GUIItem[height * WIDTH];

		// Growing keeps every item. Shrinking from 4 to 2 rows keeps slots 0 to 17 and drops slots
		// 18 to 35.
		System.arraycopy(this.items, 0, newItems, 0, Math.min(this.items.length, newItems.length));

		this.height = height;
		this.items = newItems;
	}

	@Override
	public @Nullable GUIItem getItem(int slot) {
		if (slot < 0 || slot >= this.items.length)
			return null;

		return this.items[slot];
	}

	@Override
	public void setItem(@Nullable GUIItem item, int slot) {
		// Slots past 53 can't be reached even by growing, so they throw instead.
		if (slot < 0 || slot >= MAX_HEIGHT * WIDTH)
			throw new IndexOutOfBoundsException("slot " + slot + " is outside of the chest");

		// a slot below the last row makes the chest taller
		if (slot >= this.items.length)
			setHeight(slot / WIDTH + 1);

		this.items[slot] = item;

		for (Inventory inv : liveInventories()) {
			// An open window keeps its size, so a slot beyond it shows only once the chest is
			// opened again.
			if (slot < inv.getSize())
				inv.setItem(slot, item != null ? item.getItem() : null);
		}
	}

	/**
	 * Puts the stack at the position; clicking it does nothing.
	 */
	public void setItem(ItemStack stack, int x, int y) {
		setItem(new GUIItem(stack, ClickListener.Silent.INSTANCE), x, y);
	}

	public void setItem(ItemStack stack, int slot, ClickListener listener) {
		setItem(new GUIItem(stack, listener), slot);
	}

	public void setItem(ItemStack stack, int x, int y, ClickListener listener) {
		setItem(new GUIItem(stack, listener), x, y);
	}

	/**
	 * Empties the slot at the position.
	 */
	public void removeItem(int x, int y) {
		// The cast picks the GUIItem overload; a bare null would be ambiguous with the ItemStack
		// one.
		setItem((GUIItem) null, x, y);
	}

	/**
	 * Puts the item into the first free slot, counted row by row. When no slot is free, the chest
	 * grows by a row, up to {@link #MAX_HEIGHT} rows.
	 *
	 * @return the slot, or -1 if there's no room
	 */
	public int addItem(GUIItem item) {
		return addItem(item, (x, y) -> true);
	}

	/**
	 * Puts the item into the first free slot that the condition allows, counted row by row. When
	 * none is free, the chest grows by rows, up to {@link #MAX_HEIGHT} rows.
	 *
	 * @return the slot, or -1 if there's no room
	 */
	public int addItem(GUIItem item, AddItemCondition condition) {
		// All 54 slots are scanned, not just the current rows. A free slot in a row not present
		// yet makes setItem grow the chest.
		for (int slot = 0; slot < MAX_HEIGHT * WIDTH; slot++) {
			final int x = slot % WIDTH, y = slot / WIDTH;

			// Slots past the current end count as free.
			if (slot < this.items.length && this.items[slot] != null)
				continue;
			// The condition receives the column and the row, not the slot number.
			if (!condition.isAllowed(x, y))
				continue;

			setItem(item, slot);
			return slot;
		}

		return -1;
	}

	/**
	 * Adds the stack like {@link #addItem(GUIItem)}; clicking it does nothing.
	 */
	public int addItem(ItemStack stack) {
		return addItem(new GUIItem(stack, ClickListener.Silent.INSTANCE));
	}

	/**
	 * Adds the stack like {@link #addItem(GUIItem, AddItemCondition)}; clicking it does nothing.
	 */
	public int addItem(ItemStack stack, AddItemCondition condition) {
		return addItem(new GUIItem(stack, ClickListener.Silent.INSTANCE), condition);
	}

	public int addItem(ItemStack stack, ClickListener listener) {
		return addItem(new GUIItem(stack, listener));
	}

	public int addItem(ItemStack stack, ClickListener listener, AddItemCondition condition) {
		return addItem(new GUIItem(stack, listener), condition);
	}

	/**
	 * Arranges the items of the row.
	 */
	public void formatRow(int y, CenterFormat format) {
		formatRow(y, format, 0, WIDTH - 1);
	}

	/**
	 * Arranges the items of the row within the columns fromX to toX, both included. Items outside
	 * of these columns stay where they are.
	 */
	public void formatRow(int y, CenterFormat format, int fromX, int toX) {
		// Rows outside the chest are left untouched.
		if (y < 0 || y >= this.height)
			return;

		// The columns are clamped to 0 to 8, so out-of-range bounds narrow the range instead of
		// throwing.
		fromX = Math.max(0, fromX);
		toX = Math.min(WIDTH - 1, toX);

		if (fromX > toX)
			return;

		final List<GUIItem> rowItems = new ArrayList<>();

		for (int x = fromX; x <= toX; x++) {
			final GUIItem item = this.items[y * WIDTH + x];

			if (item != null)
				rowItems.add(item);
		}

		// Offsets count from fromX, one per collected item in left-to-right order. The array may
		// not be longer than the item list. Items without an offset are gone from the row after
		// the clearing below.
		final int[] positions = format.getPositions(rowItems.size(), toX - fromX + 1);

		// The range is cleared first, so an item moved to a new column doesn't also stay at its
		// old one.
		for (int x = fromX; x <= toX; x++)
			setItem((GUIItem) null, x, y);

		for (int i = 0; i < positions.length; i++)
			setItem(rowItems.get(i), fromX + positions[i], y);
	}

	/**
	 * Arranges the items of every row.
	 */
	public void formatAnyRow(CenterFormat format) {
		formatAnyRow(format, 0, WIDTH - 1);
	}

	/**
	 * Arranges the items of every row within the columns fromX to toX, both included.
	 */
	public void formatAnyRow(CenterFormat format, int fromX, int toX) {
		for (int y = 0; y < this.height; y++)
			formatRow(y, format, fromX, toX);
	}

	/**
	 * Puts the stack, which does nothing when clicked, into every slot that is still empty.
	 */
	public void fillSpace(ItemStack stack) {
		// One GUIItem instance is shared by every filled slot.
		final GUIItem item = new GUIItem(stack, ClickListener.Silent.INSTANCE);

		// Only existing rows are filled; the chest doesn't grow here.
		for (int slot = 0; slot < this.items.length; slot++) {
			if (this.items[slot] == null)
				setItem(item, slot);
		}
	}

	/**
	 * Takes over the items, size and settings of the other chest GUI.
	 *
	 * @param other the GUI whose contents to take
	 * @param updateOpen whether the windows of the players who have this GUI open are redrawn at
	 *        once (the size of an open window can't change though)
	 */
	public void mergeFrom(ChestGUI other, boolean updateOpen) {
		setTitle(other.getTitle());
		setItemsMoveable(other.areItemsMoveable());
		setIgnoresCancelEvent(other.ignoresCancelEvent());

		this.height = other.height;
		// The array is copied, so later changes to either chest leave the other alone; the
		// GUIItems themselves are shared.
		this.items = other.items.clone();

		if (!updateOpen)
			return;

		for (Inventory inv : liveInventories()) {
			// Slots beyond the new height get null from getItem and are emptied; rows beyond the
			// window's size aren't shown.
			for (int slot = 0; slot < inv.getSize(); slot++) {
				final GUIItem item = getItem(slot);

				inv.setItem(slot, item != null ? item.getItem() : null);
			}
		}
	}

	@Override
	public void open(Player player) {
		// A chest without rows still opens with one row.
		final Inventory inv = Bukkit.createInventory(null, Math.max(1, this.height) * WIDTH, getTitle());

		for (int slot = 0; slot < this.items.length; slot++) {
			if (this.items[slot] != null)
				inv.setItem(slot, this.items[slot].getItem());
		}

		player.openInventory(inv);
		// The window is remembered, so setItem and mergeFrom can update what this player sees.
		this.openInventories.put(player, inv);

		// registers the GUI as the one the player has open
		BedwarsAPILayer.INSTANCE.open(this, player);
	}

	@Override
	public List<Player> getPlayers() {
		liveInventories(); // forgets the players who no longer look at it

		return new ArrayList<>(this.openInventories.keySet());
	}

	/**
	 * The windows of this GUI that players still look at. Those of players who have closed them
	 * or opened something else are forgotten here; a player who is closing the window still
	 * counts while {@link #onClose(Player)} and the close listeners run.
	 */
	private List<Inventory> liveInventories() {
		// A window counts as open only while it is the player's top inventory. Opening another GUI
		// or closing it drops the entry.
		this.openInventories.entrySet().removeIf(e -> !e.getKey().isOnline()
				|| e.getKey().getOpenInventory() == null
				|| !e.getValue().equals(e.getKey().getOpenInventory().getTopInventory()));

		// A copy is returned, so callers can loop over it while the map changes.
		return new ArrayList<>(this.openInventories.values());
	}
}
