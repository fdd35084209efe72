/*
 * Defines a decoration element that writes one item to every cell of the arena GUI, with clicks
 * ignored through ClickListener.Silent. load reads and parses the item, and fill then places it
 * across all columns and rows.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class FillDecoElement implements GUIElement {

	public static final String FILL_DECO_ID = "fill-deco";

	private GUIItem item;
	private boolean usePlaceholders;

	@Override
	public String getId(){
		return FILL_DECO_ID;
	}

	@Override
	public boolean isInside(int posX, int posY, int insetSize){
		// Matches every position, whatever the coordinates or inset size.
		return true;
	}

	@Override
	public void setCondition(@Nullable ArenaCondition condition){}

	@Override
	public void load(ConfigurationSection cs){
		if(!cs.contains("item"))
			throw new BedwarsRuntimeException("Missing \"item\" config");

		if(!cs.isString("item"))
			throw new BedwarsRuntimeException("Value of \"item\" config is not a string");

		final ItemStack stack = ItemUtils.parseItem(cs.getString("item"));

		// Only a null parse result is rejected; unlike the buttons, a stack without item meta is
		// accepted.
		if(stack == null)
			throw new BedwarsRuntimeException("Value inside \"item\" is not a valid item");

		this.item = new GUIItem(stack, ClickListener.Silent.INSTANCE);
		this.usePlaceholders = BukkitLookup.hasPapiPlaceholder(stack);
	}

	@Override
	public void fill(ArenasGui gui){
		// The item is resolved once per fill, so all cells share the same GUIItem instance.
		final GUIItem item = this.getItemFor(gui);

		for(int x = 0; x < ChestGUI.WIDTH; x++){
			// Rows run to the GUI's current height, so a GUI of height 3 receives ChestGUI.WIDTH
			// times 3 writes.
			for(int y = 0; y < gui.getHeight(); y++)
				gui.setItem(item, x, y);
		}
	}

	@Override
	public boolean fillAt(ArenasGui gui, int posX, int posY){
		gui.setItem(this.getItemFor(gui), posX, posY);
		return true;
	}

	private GUIItem getItemFor(ArenasGui gui){
		if(this.usePlaceholders){
			final ItemStack stack = this.item.getItem().clone();

			return new GUIItem(BukkitLookup.replacePlaceholders(stack, gui.getPlayer()), this.item.getListener());
		}else
			return this.item;
	}

	public FillDecoElement duplicate(){
		try{
			final FillDecoElement out = (FillDecoElement) super.clone();
			// The item is cloned, and the remaining fields come from the shallow super.clone; a
			// failed clone yields null.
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
