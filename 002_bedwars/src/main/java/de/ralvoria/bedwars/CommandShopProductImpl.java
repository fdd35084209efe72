/*
 * A shop product that runs a console or player command instead of handing out items. give fills
 * player placeholders into the stored command and dispatches it once per bought unit. The amount
 * is fixed at 1, and the product yields no item stacks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.shop.product.CommandShopProduct;
import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CommandShopProductImpl extends AbstractShopProduct implements CommandShopProduct {

	public String command;
	public boolean asConsole;

	public CommandShopProductImpl(ShopItem2 item){
		super(item);
	}

	public CommandShopProductImpl(ShopItem2 item, UUID uuid){
		super(item, uuid);
	}

	@Override
	public ShopProductType getType(){
		return ShopProductType.COMMAND;
	}

	@Override
	public int getAmount(){
		return 1;
	}

	@Override
	public boolean setAmount(int amount){
		// Returns false to signal that the amount cannot be changed, so getAmount stays 1.
		return false;
	}

	@Override
	public String getCommand(){
		return this.command;
	}

	@Override
	public void setCommand(String command){
		Validate.notNull(command, "command");
		this.command = command;
	}

	@Override
	public boolean isAsConsole(){
		return this.asConsole;
	}

	@Override
	public void setAsConsole(boolean asConsole){
		this.asConsole = asConsole;
	}

	@Override
	protected String getFallbackName(CommandSender sender){
		return "A command";
	}

	@Override
	public void give(Player player, @Nullable Team team, @Nullable Arena arena, int amount){
		// Requires command to be set, since replace is called on it. Placeholders are replaced
		// literally: "say {name} bought {itemname}" for a player named P1 buying an item shown as
		// Wool becomes "say P1 bought Wool".
		final String command = this.command
				.replace("{name}", player.getName())
				.replace("{displayname}", player.getDisplayName())
				.replace("{uuid}", player.getUniqueId().toString())
				.replace("{entityid}", player.getEntityId() + "")
				.replace("{itemname}", this.getItem().getDisplayName(player));

		// The command runs amount times, either as the console or as the player with the player's
		// permissions; an amount of 0 or less runs it no times.
		if(this.asConsole){
			for(int i = 0; i < amount; i++)
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
		}else{
			for(int i = 0; i < amount; i++)
				Bukkit.dispatchCommand(player, command);
		}
	}

	@Override
	public ItemStack[] getGivingItems(Player player, @Nullable Team team, @Nullable Arena arena, int amount){
		// Empty, because the reward is the effect of the command rather than items.
		return new ItemStack[0];
	}

	@Override
	public CommandShopProductImpl copy(){
		return (CommandShopProductImpl) super.copy();
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return this.copy();
	}
}
