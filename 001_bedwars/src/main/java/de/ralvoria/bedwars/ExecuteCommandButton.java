/*
 * Defines a chest-GUI button that, when clicked, optionally closes the clicker's inventory, plays
 * a click sound and dispatches a configured command as either the player or the console. load
 * validates the config and builds the GUIItem, and it must run before fill or fillAt can place it.
 * A negative y counts upward from the bottom row. setCondition is ignored, so this button behaves
 * the same under any ArenaCondition.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class ExecuteCommandButton implements GUIElement {

	public static final String EXECUTE_COMMAND_ID = "executecommand-button";

	private int x;
	private int y;
	private GUIItem item;
	private String command;
	private VarSound clickSound;
	private boolean asConsole;
	private boolean closeInventory;
	private boolean usePlaceholders;

	@Override
	public String getId(){
		return EXECUTE_COMMAND_ID;
	}

	@Override
	public boolean isInside(int posX, int posY, int insetSize){
		// Negative y is measured from the bottom: insetSize 5 and y = -1 match row 4.
		return this.x == posX && (this.y < 0 ? insetSize : 0) + this.y == posY;
	}

	/**
	 * Does nothing; no condition is stored or consulted on click.
	 */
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
		if(!cs.contains("command"))
			throw new BedwarsRuntimeException("Missing \"command\" config");

		if(!cs.isInt("x"))
			throw new BedwarsRuntimeException("Value of \"x\" config is not an integer");
		if(!cs.isInt("y"))
			throw new BedwarsRuntimeException("Value of \"y\" config is not an integer");
		if(!cs.isString("item"))
			throw new BedwarsRuntimeException("Value of \"item\" config is not a string");
		if(!cs.isString("command"))
			throw new BedwarsRuntimeException("Value of \"command\" config is not a string");

		final ItemStack stack = ItemUtils.parseItem(cs.getString("item"));

		if(stack == null || stack.getItemMeta() == null)
			throw new BedwarsRuntimeException("Value inside \"item\" is not a valid item");

		// The listener is created before command, asConsole and closeInventory are assigned. This
		// is possible because it reads them from this instance only when clicked, by which point
		// load has set them.
		this.item = new GUIItem(stack, (player, leftClick, shiftClick) -> {
			if(this.closeInventory)
				player.closeInventory();

			// play click sound
			if(this.clickSound != null)
				this.clickSound.play(player);

			// dispatch command
			if(!this.command.isEmpty()){
				// Dispatch is skipped for an empty command. Both tokens are replaced literally:
				// "kit {player}" becomes "kit " followed by the clicker's name, and {playeruuid}
				// becomes the UUID in its standard dashed form.
				final String command = this.command
						.replace("{player}", player.getName())
						.replace("{playeruuid}", player.getUniqueId().toString());

				Bukkit.dispatchCommand(this.asConsole ? Bukkit.getConsoleSender() : player, command);
			}
		});
		this.x = cs.getInt("x");
		this.y = cs.getInt("y");
		this.command = cs.getString("command");
		// getBoolean yields false when the key is absent and no default applies, so commands run
		// as the player unless as-console is set.
		this.asConsole = cs.getBoolean("as-console");
		this.closeInventory = cs.getBoolean("close-inventory", false);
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
				this.clickSound = VarSound.parse(cs.getConfigurationSection("click-sound"));
			} catch(Exception e){
				throw new BedwarsRuntimeException(e.getMessage());
			}
		}
	}

	@Override
	public void fill(ArenasGui gui){
		// Uses the same row rule as isInside, with the GUI's height: height 6 and y = -3 give row
		// 3.
		gui.setItem(this.getItemFor(gui), this.x, (this.y >= 0 ? 0 : gui.getHeight()) + this.y);
	}

	@Override
	public boolean fillAt(ArenasGui gui, int posX, int posY){
		gui.setItem(this.getItemFor(gui), posX, posY);
		return true;
	}

	private GUIItem getItemFor(ArenasGui gui){
		// The stack is resolved per player on a clone, so the stored stack keeps its raw
		// placeholders; without placeholders the single stored item is reused.
		if(this.usePlaceholders){
			final ItemStack stack = this.item.getItem().clone();

			return new GUIItem(BukkitLookup.replacePlaceholders(stack, gui.getPlayer()), this.item.getListener());
		}else
			return this.item;
	}

	public ExecuteCommandButton duplicate(){
		try{
			final ExecuteCommandButton out = (ExecuteCommandButton) super.clone();
			// Unlike the fields copied by super.clone, the item is cloned. The listener created in
			// load captured the instance that ran load, and this method does not build a new one.
			out.item = this.item.clone();

			return out;
		} catch(CloneNotSupportedException e){
			e.printStackTrace();
			// Null signals a failed clone; the stack trace is printed first.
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
