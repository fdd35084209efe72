/*
 * Shop product that runs a command instead of giving items. The command template fills in the
 * placeholders {name}, {displayname}, {uuid}, {entityid} and {itemname} with values from the
 * buying player. createGivingEvent builds a Bukkit event describing what would be run and fires
 * it. give dispatches the command amount times, from the console or as the player. The product's
 * amount is fixed at 1.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerShopProductGivingDetermineEvent;
import de.ralvoria.bedwars.api.event.player.PlayerShopProductGivingDetermineEvent.ExecutableCommand;
import de.ralvoria.bedwars.api.game.shop.product.CommandShopProduct;
import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CommandProduct extends AbstractShopProduct implements CommandShopProduct {

	/**
	 * Template with placeholders; it must be set before give or createGivingEvent, both of which
	 * call replace on it.
	 */
	public String command;
	public boolean asConsole;
	
	public CommandProduct(ShopItem2 item){
		super(item);
	}
	
	public CommandProduct(ShopItem2 item, UUID uuid){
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
		// The amount cannot be changed; every call is rejected with false.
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
	public void setAsConsole(boolean on){
		this.asConsole = on;
	}
	
	@Override
	protected String resolveDisplayName(CommandSender sender){
		return "A command";
	}

	@Override
	protected PlayerShopProductGivingDetermineEvent createGivingEvent(Player player, @Nullable Team team, @Nullable Arena arena, int amount){
		final ExecutableCommand[] cmds;
		
		// An amount of 0 produces no commands; any other amount produces a single entry. For
		// example, amount 3 still lists one ExecutableCommand.
		if(amount == 0)
			cmds = new ExecutableCommand[0];
		else
			cmds = new ExecutableCommand[]{
					new ExecutableCommand(
							this.command
									.replace("{name}", player.getName())
									.replace("{displayname}", player.getDisplayName())
									.replace("{uuid}", player.getUniqueId().toString())
									.replace("{entityid}", player.getEntityId() + "")
									.replace("{itemname}", this.getItem().getDisplayName(player)),
							this.asConsole)
			};

		// Passes an empty item array, since this product hands out no items.
		final PlayerShopProductGivingDetermineEvent e = new PlayerShopProductGivingDetermineEvent(player, team, arena, amount, this, new ItemStack[0], cmds, null);
		
		// Listeners run synchronously, so the returned event already reflects any changes they
		// made.
		Bukkit.getPluginManager().callEvent(e);
		
		return e;
	}

	@Override
	public void give(Player player, @Nullable Team team, @Nullable Arena arena, int amount){
		// For example, "give {name} diamond" bought by a player named Steve becomes "give Steve
		// diamond".
		final String cmd = this.command
				.replace("{name}", player.getName())
				.replace("{displayname}", player.getDisplayName())
				.replace("{uuid}", player.getUniqueId().toString())
				.replace("{entityid}", player.getEntityId() + "")
				.replace("{itemname}", this.getItem().getDisplayName(player));
		
		// The command is dispatched once per unit: amount 3 runs it three times, while 0 or a
		// negative amount runs nothing.
		if(this.asConsole){
			for(int i = 0; i < amount; i++)
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
		}else{
			for(int i = 0; i < amount; i++)
				Bukkit.dispatchCommand(player, cmd);
		}
	}
	
	public CommandProduct asCommandProduct(){
		// Relies on the superclass copy producing a CommandProduct, since its result is cast.
		return (CommandProduct) super.copy();
	}
	
	@Override
	public AbstractShopProduct copy(){
		return this.asCommandProduct();
	}
	
	@Override
	public Object clone(){
		return this.asCommandProduct();
	}

}
