package de.ralvoria.bedwars.api.game.spawner;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Replaces how a drop type drops and is paid with, e.g. to use a currency of another plug-in in
 * place of items. Drop types name it with its id in the spawners config.
 */
public abstract class CustomDropTypeHandler {

	/**
	 * Drop types in the spawners config refer to the handler by this id.
	 */
	private final String id;
	private final Plugin plugin;

	public CustomDropTypeHandler(String id, Plugin plugin){
		// Both are rejected at construction, and the fields are final, so getId and getPlugin
		// never return null.
		if(id == null || plugin == null)
			throw new IllegalArgumentException("id and plugin must not be null");

		this.id = id;
		this.plugin = plugin;
	}

	public String getId(){
		return this.id;
	}

	public Plugin getPlugin(){
		return this.plugin;
	}

	/**
	 * Called in place of dropping the items when the spawner drops.
	 */
	public abstract void handleDrop(Spawner spawner, Location location);

	/**
	 * How much of this drop type the player has.
	 */
	public abstract int getHoldingAmount(Player player);

	/**
	 * Takes the amount from the player when they pay with this drop type.
	 */
	public abstract void take(Player player, int amount);

	/**
	 * Gives the amount to the player, e.g. when they buy this drop type in the shop.
	 */
	public abstract void give(Player player, int amount);
}
