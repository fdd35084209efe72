/*
 * Defines a chest-GUI button that opens the arena GUI with a named ArenaLayout when clicked. load
 * validates x, y, item and layout and builds the GUIItem, and it must run before fill or fillAt. A
 * negative y counts upward from the bottom row. The ArenaCondition passed to setCondition is
 * stored and forwarded to the opener on each click, and duplicate rebuilds the listener so each
 * copy acts on its own fields.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class ChangeLayoutButton implements GUIElement {

	public static final String CHANGE_LAYOUT_ID = "changelayout-button";

	private int x;
	private int y;
	private GUIItem item;
	private VarSound clickSound;
	private String layoutName;
	private boolean usePlaceholders;
	private ArenaCondition condition;

	@Override
	public String getId(){
		return CHANGE_LAYOUT_ID;
	}

	@Override
	public boolean isInside(int posX, int posY, int insetSize){
		// A negative y is relative to the bottom: with insetSize 6, y = -1 matches row 5, while y
		// = 2 matches row 2 regardless of insetSize.
		return x == posX && (y < 0 ? insetSize : 0) + y == posY;
	}

	@Override
	public void setCondition(@Nullable ArenaCondition condition){
		this.condition = condition;
	}

	@Override
	public void load(ConfigurationSection cs){
		if(!cs.contains("x"))
			throw new BedwarsRuntimeException("Missing \"x\" config");
		if(!cs.contains("y"))
			throw new BedwarsRuntimeException("Missing \"y\" config");
		if(!cs.contains("item"))
			throw new BedwarsRuntimeException("Missing \"item\" config");
		if(!cs.contains("layout"))
			throw new BedwarsRuntimeException("Missing \"layout\" config");

		if(!cs.isInt("x"))
			throw new BedwarsRuntimeException("Value of \"x\" config is not an integer");
		if(!cs.isInt("y"))
			throw new BedwarsRuntimeException("Value of \"y\" config is not an integer");
		if(!cs.isString("item"))
			throw new BedwarsRuntimeException("Value of \"item\" config is not a string");
		if(!cs.isString("layout"))
			throw new BedwarsRuntimeException("Value of \"layout\" config is not a string");

		final ItemStack stack = ItemUtils.parseItem(cs.getString("item"));

		// Both a failed parse and a stack without item meta reject the config.
		if(stack == null || stack.getItemMeta() == null)
			throw new BedwarsRuntimeException("Value inside \"item\" is not a valid item");

		this.item = this.createGuiItem(stack);
		this.x = cs.getInt("x");
		this.y = cs.getInt("y");
		this.layoutName = cs.getString("layout");
		this.usePlaceholders = BukkitLookup.hasPapiPlaceholder(stack);

		// check if valid x
		if(this.x < 0 || this.x >= ChestGUI.WIDTH)
			throw new BedwarsRuntimeException("\"x\" must be between 0 and 8");

		// check if valid y
		if(this.y < -5 || this.y >= ChestGUI.MAX_HEIGHT)
			throw new BedwarsRuntimeException("\"y\" must be between -5 and 5");

		// click sound
		if(cs.contains("click-sound")){
			try{
				// Any parse failure is rethrown as BedwarsRuntimeException carrying only the
				// original message.
				this.clickSound = VarSound.parse(cs.getConfigurationSection("click-sound"));
			} catch(Exception e){
				throw new BedwarsRuntimeException(e.getMessage());
			}
		}
	}

	@Override
	public void fill(ArenasGui gui){
		// Rows are resolved as in isInside, but with the GUI's current height: height 4 and y = -2
		// place the item in row 2.
		gui.setItem(this.getItemFor(gui), this.x, (this.y >= 0 ? 0 : gui.getHeight()) + this.y);
	}

	@Override
	public boolean fillAt(ArenasGui gui, int posX, int posY){
		// Ignores the configured x and y, places the item at the given cell and always reports
		// success.
		gui.setItem(this.getItemFor(gui), posX, posY);
		return true;
	}

	private GUIItem getItemFor(ArenasGui gui){
		// With placeholders, a clone of the stored stack is resolved for this GUI's player, so the
		// stored item remains the unresolved template for other players; the listener is shared.
		if(this.usePlaceholders){
			final ItemStack stack = this.item.getItem().clone();

			return new GUIItem(BukkitLookup.replacePlaceholders(stack, gui.getPlayer()), this.item.getListener());
		}else
			return this.item;
	}

	private GUIItem createGuiItem(ItemStack stack){
		// The lambda reads this instance's fields when clicked, so layoutName, clickSound and
		// condition take their values at click time, not at creation.
		return new GUIItem(stack, (player, leftClick, shiftClick) -> {
			final Optional<ArenaLayout> layout = Registries.arenaLayouts.find(this.layoutName);

			if(!layout.isPresent()){
				// An unknown layout only logs a warning; no sound is played and nothing opens.
				Logger.warn("An error has occurred: There's no layout with the name \"" + this.layoutName + "\"");
				return;
			}

			if(this.clickSound != null)
				this.clickSound.play(player);

			ServiceRegistry.arenasGuiOpener.open(player, layout.get(), this.condition);
		});
	}

	public ChangeLayoutButton duplicate(){
		try{
			final ChangeLayoutButton out = (ChangeLayoutButton) super.clone();
			// super.clone copies fields shallowly, so the copy would share a GUIItem whose
			// listener captured the original; rebuilding it through out.createGuiItem binds clicks
			// to the copy's own fields.
			out.item = out.createGuiItem(this.item.getItem());

			return out;
		} catch(CloneNotSupportedException e){
			e.printStackTrace();
			// Returns null when cloning is refused, after printing the stack trace.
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
