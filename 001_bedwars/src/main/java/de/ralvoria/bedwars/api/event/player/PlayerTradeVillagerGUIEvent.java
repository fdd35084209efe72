package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Describes a player completing a trade in a villager-style GUI, and listeners may cancel it. It
 * holds the offer, the resulting item, the one or two price stacks the player put in, and how the
 * click was made. Every field except the cancelled flag is final.
 */
public class PlayerTradeVillagerGUIEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final VillagerGUI gui;
	/**
	 * The inventory the trade took place in, stored as given.
	 */
	private final Inventory inventory;
	private final VillagerOffer offer;
	/**
	 * The item the trade would give, stored without copying.
	 */
	private final ItemStack result;
	/**
	 * Either price stack may be null. For example, an offer with a single cost leaves the second
	 * stack empty.
	 */
	private final @Nullable ItemStack firstGivenPrice;
	private final @Nullable ItemStack secondGivenPrice;
	/**
	 * Set by the caller from the click. The event does not read the inventory to work it out.
	 */
	private final boolean shiftClick;
	/**
	 * The left-click flag is stored independently of the shift flag, so the two combine into four
	 * possible click kinds.
	 */
	private final boolean leftClick;
	/**
	 * Starts false, and only setCancelled changes it.
	 */
	private boolean cancelled = false;
	
	public PlayerTradeVillagerGUIEvent(Player player, VillagerGUI gui, Inventory inventory, VillagerOffer offer, ItemStack result, @Nullable ItemStack firstGivenPrice, @Nullable ItemStack secondGivenPrice, boolean shiftClick, boolean leftClick){
		this.player = player;
		this.gui = gui;
		this.inventory = inventory;
		this.offer = offer;
		this.result = result;
		this.firstGivenPrice = firstGivenPrice;
		this.secondGivenPrice = secondGivenPrice;
		this.shiftClick = shiftClick;
		this.leftClick = leftClick;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public VillagerGUI getGui(){
		return this.gui;
	}
	
	public Inventory getInventory(){
		return this.inventory;
	}
	
	public VillagerOffer getOffer(){
		return this.offer;
	}
	
	public ItemStack getResult(){
		return this.result;
	}
	
	public @Nullable ItemStack getFirstGivenPrice(){
		return this.firstGivenPrice;
	}
	
	public @Nullable ItemStack getSecondGivenPrice(){
		return this.secondGivenPrice;
	}
	
	public boolean isShiftClick(){
		return this.shiftClick;
	}
	
	public boolean isLeftClick(){
		return this.leftClick;
	}
	
	@Override
	public boolean isCancelled(){
		return this.cancelled;
	}
	
	@Override
	public void setCancelled(boolean cancelled){
		this.cancelled = cancelled;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
