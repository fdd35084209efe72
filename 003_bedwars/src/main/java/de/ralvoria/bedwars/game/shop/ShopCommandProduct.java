/*
 * A shop product that runs a configured command when bought instead of handing out an item,
 * filling in placeholders for the buyer. It reports no item stack, and its give preparation hook
 * returns null.
 */
package de.ralvoria.bedwars.game.shop;

import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.Arena2;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopCommandProduct extends ShopProduct implements Cloneable {

	// Statics
	public static final String IDENTIFIER = "command";

	// Member
	private String command;
	private boolean asConsole = false;

	public ShopCommandProduct(ShopItem item){
		super(item);
	}

	public ShopCommandProduct(ShopItem item, UUID uuid){
		super(item, uuid);
	}

	@Override
	public boolean hasItemStack(){
		return false;
	}

	@Override
	public ItemStack getItemStack(){
		return null;
	}

	@Override
	protected String getDefaultDisplayName(){
		return "A command";
	}

	@Override
	public String getIdentifier(){
		return IDENTIFIER;
	}

	@Override
	protected ItemStack postPrepareGive(Player p, ItemStack icon, ItemMeta meta, boolean lowestLevel){
		return null;
	}

	@Override
	public void give(int amount, Player player, Team team, Arena2 arena){
		// Each placeholder is replaced wherever it occurs. Amount, team and arena are ignored, so
		// the command runs once per purchase whatever the amount. For example, "give {name}
		// diamond" bought by a player named Alex becomes "give Alex diamond".
		final String command = this.command
				.replace("{name}", player.getName())
				.replace("{displayname}", player.getDisplayName())
				.replace("{uuid}", player.getUniqueId().toString())
				.replace("{entityid}", player.getEntityId() +"")
				.replace("{itemname}", this.item.getDisplayName());

		// Sent from the console, the command does not depend on the buyer's permissions; otherwise
		// it runs as the player.
		if(this.asConsole)
			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
		else
			Bukkit.dispatchCommand(player, command);
	}

	public String getCommand(){
		return this.command;
	}

	public void setCommand(String command){
		this.command = command;
	}

	public boolean isAsConsole(){
		return this.asConsole;
	}

	public void setAsConsole(boolean asConsole){
		this.asConsole = asConsole;
	}
}
