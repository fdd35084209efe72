/*
 * Defines a decoration element that places one item at a configured cell of the arena GUI, with
 * clicks ignored through ClickListener.Silent. load validates x, y and item. A negative y counts
 * from the bottom row, both when isInside matches positions and when fill places the item.
 * setCondition has no effect.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class SingleDecoElement implements GUIElement {

	public static final String SINGLE_DECO_ID = "single-deco";

	private int x, y;
	private GUIItem item;
	private boolean usePlaceholders;

	@Override
	public String getId(){
		return SINGLE_DECO_ID;
	}

	@Override
	public boolean isInside(int posX, int posY, int insetSize){
		// With insetSize 4, y = -4 matches row 0 and y = 1 matches row 1.
		return this.x == posX && (this.y < 0 ? insetSize : 0) + this.y == posY;
	}

	@Override
	public void setCondition(@Nullable ArenaCondition condition){}

	@Override
	public void load(ConfigurationSection cs){
		if(!cs.contains("x"))
			throw new BedwarsRuntimeException("Missing \"x\" config");
		if(!cs.contains("y"))
			throw new BedwarsRuntimeException("Missing \"y\" config");
		if(!cs.contains("item"))
			throw new BedwarsRuntimeException("Missing \"item\" config");

		if(!cs.isInt("x"))
			throw new BedwarsRuntimeException("Value of \"x\" config is not an integer");
		if(!cs.isInt("y"))
			throw new BedwarsRuntimeException("Value of \"y\" config is not an integer");
		if(!cs.isString("item"))
			throw new BedwarsRuntimeException("Value of \"item\" config is not a string");

		final ItemStack stack = ItemUtils.parseItem(cs.getString("item"));

		// Only a null parse result fails here; a stack without item meta is accepted.
		if(stack == null)
			throw new BedwarsRuntimeException("Value inside \"item\" is not a valid item");

		this.item = new GUIItem(stack, ClickListener.Silent.INSTANCE);
		this.x = cs.getInt("x");
		this.y = cs.getInt("y");
		this.usePlaceholders = BukkitLookup.hasPapiPlaceholder(stack);

		// check if valid x
		if(this.x < 0 || this.x >= ChestGUI.WIDTH)
			throw new BedwarsRuntimeException("\"x\" must be between 0 and 8");

		// check if valid y
		if(this.y < -5 || this.y >= ChestGUI.MAX_HEIGHT)
			throw new BedwarsRuntimeException("\"y\" must be between -5 and 5");
	}

	@Override
	public void fill(ArenasGui gui){
		// Rows use the GUI's height for a negative y: height 5 and y = -5 place the item in row 0.
		gui.setItem(this.getItemFor(gui), this.x, (this.y >= 0 ? 0 : gui.getHeight()) + this.y);
	}

	@Override
	public boolean fillAt(ArenasGui gui, int posX, int posY){
		// Uses the caller's coordinates instead of the configured ones and always returns true.
		gui.setItem(this.getItemFor(gui), posX, posY);
		return true;
	}

	private GUIItem getItemFor(ArenasGui gui){
		if(this.usePlaceholders){
			// With placeholders, each call resolves a fresh clone for the GUI's player; otherwise
			// the stored item is returned as is.
			final ItemStack stack = this.item.getItem().clone();

			return new GUIItem(BukkitLookup.replacePlaceholders(stack, gui.getPlayer()), this.item.getListener());
		}else
			return this.item;
	}

	public SingleDecoElement duplicate(){
		try{
			final SingleDecoElement out = (SingleDecoElement) super.clone();
			// super.clone copies x, y and the placeholder flag, the item is cloned separately, and
			// null is returned if cloning fails.
			out.item = this.item.clone();

			return out;
		} catch(CloneNotSupportedException e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object clone(){
		return this.duplicate();
	}

	@Override
	public GUIElement copy(){
		return this.duplicate();
	}
}
