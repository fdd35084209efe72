package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * Decoration that puts one unclickable item into every slot of the outer border: the top and the
 * bottom row and the first and the last column.
 */
public class BorderDecoElement implements GUIElement {

	public static final String BORDER_DECO_ID = "border-deco";

	private GUIItem item;
	private boolean usePlaceholders;

	@Override
	public String getId(){
		return BORDER_DECO_ID;
	}

	@Override
	public boolean isInside(int posX, int posY, int height){
		return posX == 0 || posX == 8 || posY == 0 || posY == height - 1;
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

		if(stack == null)
			throw new BedwarsRuntimeException("Value inside \"item\" is not a valid item");

		// the silent listener makes clicks on the decoration do nothing
		this.item = new GUIItem(stack, ClickListener.Silent.INSTANCE);
		this.usePlaceholders = BukkitLookup.hasPapiPlaceholder(stack);
	}

	@Override
	public void fill(ArenasGui gui){
		final GUIItem item = this.getItemFor(gui);
		final int height = gui.getHeight();

		for(int x = 0; x < 9; x++){
			for(int y = 0; y < height; y++){
				if(isInside(x, y, height))
					gui.setItem(item, x, y);
			}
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

	public BorderDecoElement duplicate(){
		try{
			final BorderDecoElement out = (BorderDecoElement) super.clone();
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
