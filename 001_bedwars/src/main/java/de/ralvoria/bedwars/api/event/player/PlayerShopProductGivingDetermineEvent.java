package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.api.game.spawner.CustomDropTypeHandler;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Lets listeners decide what a shop purchase hands out. Listeners can replace the array of items,
 * the array of commands to run, and the drop type handler to call. The buyer, team, arena, bought
 * amount and product stay fixed. ExecutableCommand pairs each command string with whether the
 * console runs it.
 */
public class PlayerShopProductGivingDetermineEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	/**
	 * Team and arena are both null when the purchase happens outside a team game.
	 */
	private final @Nullable Team team;
	private final @Nullable Arena arena;
	/**
	 * The number of units bought. It is fixed, so listeners cannot change the quantity itself.
	 */
	private final int amount;
	private final ShopProduct product;
	/**
	 * Stored by reference. A listener may edit the array's entries in place, or swap in a new
	 * array through setGivingItems.
	 */
	private ItemStack[] givingItems;
	/**
	 * Held the same way as the item array: it is not copied, and the setter replaces it outright.
	 */
	private ExecutableCommand[] executingCommands;
	/**
	 * Null when no custom drop type handler is involved.
	 */
	private @Nullable CustomDropTypeHandler callingDropTypeHandler;
	
	public PlayerShopProductGivingDetermineEvent(Player player, @Nullable Team team, @Nullable Arena arena, int amount, ShopProduct product, ItemStack[] givingItems, ExecutableCommand[] executingCommands, @Nullable CustomDropTypeHandler callingDropTypeHandler){
		this.player = player;
		this.team = team;
		this.arena = arena;
		this.amount = amount;
		this.product = product;
		this.givingItems = givingItems;
		this.executingCommands = executingCommands;
		this.callingDropTypeHandler = callingDropTypeHandler;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public @Nullable Team getTeam(){
		return this.team;
	}
	
	public @Nullable Arena getArena(){
		return this.arena;
	}
	
	public int getAmount(){
		return this.amount;
	}
	
	public ShopProduct getProduct(){
		return this.product;
	}
	
	public ItemStack[] getGivingItems(){
		return this.givingItems;
	}
	
	public void setGivingItems(ItemStack[] givingItems){
		this.givingItems = givingItems;
	}
	
	public ExecutableCommand[] getExecutingCommands(){
		return this.executingCommands;
	}
	
	public void setExecutingCommands(ExecutableCommand[] executingCommands){
		this.executingCommands = executingCommands;
	}
	
	public @Nullable CustomDropTypeHandler getCallingDropTypeHandler(){
		return this.callingDropTypeHandler;
	}
	
	public void setCallingDropTypeHandler(@Nullable CustomDropTypeHandler callingDropTypeHandler){
		this.callingDropTypeHandler = callingDropTypeHandler;
	}
	
	/**
	 * A command that is run once per bought unit, either by the console or by the buyer.
	 */
	public static class ExecutableCommand {
		
		private final String command;
		/**
		 * True runs the command from the console, and false runs it as the buyer.
		 */
		private final boolean asConsole;
		
		public ExecutableCommand(String command, boolean asConsole){
			this.command = command;
			this.asConsole = asConsole;
		}
		
		public String getCommand(){
			return this.command;
		}
		
		public boolean isAsConsole(){
			return this.asConsole;
		}
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
