package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * Decoration that puts one unclickable item into every slot of a rectangle (x1, y1 to x2, y2,
 * both included). Negative y values count from the bottom row.
 */
public class AreaDecoElement implements GUIElement {

	public static final String AREA_DECO_ID = "area-deco";

	private int minX, minY, maxX, maxY;
	private GUIItem item;
	private boolean usePlaceholders;

	@Override
	public String getId(){
		return AREA_DECO_ID;
	}

	@Override
	public boolean isInside(int posX, int posY, int height){
		return AreaUtil.isInside(this.minX, parseY(this.minY, height), this.maxX, parseY(this.maxY, height), posX, posY);
	}

	@Override
	public void setCondition(@Nullable ArenaCondition condition){}

	@Override
	public void load(ConfigurationSection cs){
		for(String key : new String[]{ "x1", "y1", "x2", "y2" }){
			if(!cs.contains(key))
				throw new BedwarsRuntimeException("Missing \"" + key + "\" config");
			if(!cs.isInt(key))
				throw new BedwarsRuntimeException("Value of \"" + key + "\" config is not an integer");
		}

		if(!cs.contains("item"))
			throw new BedwarsRuntimeException("Missing \"item\" config");
		if(!cs.isString("item"))
			throw new BedwarsRuntimeException("Value of \"item\" config is not a string");

		final ItemStack stack = ItemUtils.parseItem(cs.getString("item"));

		if(stack == null)
			throw new BedwarsRuntimeException("Value inside \"item\" is not a valid item");

		final int x1 = cs.getInt("x1"), y1 = cs.getInt("y1"), x2 = cs.getInt("x2"), y2 = cs.getInt("y2");

		// x spans the 9 columns of a chest row, y from -5 to 5 counts from the top or the bottom
		if(x1 < 0 || x1 >= 9 || x2 < 0 || x2 >= 9)
			throw new BedwarsRuntimeException("\"x\" must be between 0 and 8");
		if(y1 < -5 || y1 >= 6 || y2 < -5 || y2 >= 6)
			throw new BedwarsRuntimeException("\"y\" must be between -5 and 5");

		this.minX = Math.min(x1, x2);
		this.maxX = Math.max(x1, x2);
		this.minY = Math.min(y1, y2);
		this.maxY = Math.max(y1, y2);
		// the silent listener makes clicks on the decoration do nothing
		this.item = new GUIItem(stack, ClickListener.Silent.INSTANCE);
		this.usePlaceholders = BukkitLookup.hasPapiPlaceholder(stack);
	}

	@Override
	public void fill(ArenasGui gui){
		final GUIItem item = this.getItemFor(gui);
		final int height = gui.getHeight();

		for(int x = this.minX; x <= this.maxX; x++){
			for(int y = parseY(this.minY, height); y <= parseY(this.maxY, height); y++)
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

	private static int parseY(int y, int height){
		return y < 0 ? height + y : y;
	}

	public AreaDecoElement duplicate(){
		try{
			final AreaDecoElement out = (AreaDecoElement) super.clone();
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
