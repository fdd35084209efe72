package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/**
 * Called when a player buys an item in the shop. The purchase only goes through when no
 * {@link Problem} is left in {@link #getProblems()}; otherwise the first problem notifies the player.
 */
public class PlayerBuyInShopEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final @Nullable Arena arena;
	private final ShopItem item;
	/**
	 * Null when the original item was clicked. The shorter constructor always passes null here.
	 */
	private final @Nullable ShopItem clonedItem;
	private final ShopOpenCause cause;
	private final boolean shiftClick;
	private final int clickedSlot;
	/**
	 * Not final: listeners may change the amount bought through setMultiplier.
	 */
	private int multiplier;
	/**
	 * Kept by reference, so problems added by the caller before firing and by listeners end up in
	 * the same list.
	 */
	private final List<Problem> problems;
	private boolean takingPayments;
	private boolean givingProducts;
	private boolean cancelled = false;
	
	public PlayerBuyInShopEvent(Player player, @Nullable Arena arena, ShopItem item, @Nullable ShopItem clonedItem, ShopOpenCause cause,
			boolean shiftClick, int clickedSlot, int multiplier, List<Problem> problems, boolean takingPayments, boolean givingProducts){
		this.player = player;
		this.arena = arena;
		this.item = item;
		this.clonedItem = clonedItem;
		this.cause = cause;
		this.shiftClick = shiftClick;
		this.clickedSlot = clickedSlot;
		this.multiplier = multiplier;
		this.problems = problems;
		this.takingPayments = takingPayments;
		this.givingProducts = givingProducts;
	}
	
	/**
	 * Passes no cloned item and -1 as the clicked slot.
	 */
	public PlayerBuyInShopEvent(Player player, @Nullable Arena arena, ShopItem item, ShopOpenCause cause,
			boolean shiftClick, int multiplier, List<Problem> problems, boolean takingPayments, boolean givingProducts){
		this(player, arena, item, null, cause, shiftClick, -1, multiplier, problems, takingPayments, givingProducts);
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public @Nullable Arena getArena(){
		return this.arena;
	}
	
	public ShopItem getItem(){
		return this.item;
	}
	
	/**
	 * The clone of {@link #getItem()} that was clicked, or null when the original itself was clicked.
	 */
	public @Nullable ShopItem getClonedItem(){
		return this.clonedItem;
	}
	
	public ShopOpenCause getCause(){
		return this.cause;
	}
	
	public boolean isShiftClick(){
		return this.shiftClick;
	}
	
	/**
	 * -1 whenever the shorter constructor built the event.
	 */
	public int getClickedSlot(){
		return this.clickedSlot;
	}
	
	public int getMultiplier(){
		return this.multiplier;
	}
	
	/**
	 * Zero is accepted. Only a negative value throws IllegalArgumentException.
	 */
	public void setMultiplier(int multiplier){
		if(multiplier < 0)
			throw new IllegalArgumentException("multiplier may not be negative");
		
		this.multiplier = multiplier;
	}
	
	/**
	 * Returns the live list, not a copy. Removing entries lets a blocked purchase go through, and
	 * since the first entry notifies the player, order matters.
	 */
	public List<Problem> getProblems(){
		return this.problems;
	}
	
	/**
	 * Appends at the end, so this problem only notifies the player if every problem added before
	 * it is removed.
	 */
	public void addProblem(Problem problem){
		this.problems.add(problem);
	}
	
	public boolean isTakingPayments(){
		return this.takingPayments;
	}
	
	public void setTakingPayments(boolean takingPayments){
		this.takingPayments = takingPayments;
	}
	
	public boolean isGivingProducts(){
		return this.givingProducts;
	}
	
	public void setGivingProducts(boolean givingProducts){
		this.givingProducts = givingProducts;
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
	
	
	/**
	 * Something that keeps the purchase from happening.
	 */
	public static abstract class Problem {
		
		public abstract @Nullable Plugin getPlugin();
		
		/**
		 * Tells the player why the purchase failed.
		 */
		public abstract void handleNotification(PlayerBuyInShopEvent event);
	}
	
	/**
	 * The problems the plug-in itself checks. Their notification is supplied by the plug-in, which
	 * sets {@code instance} when it starts; until then they notify nothing.
	 */
	public enum DefaultProblem {
		NOT_IN_RUNNING_ARENA,
		INSUFFICIENT_PERMISSIONS,
		ONETIMEPURCHASE,
		BUYGROUP,
		NOT_ENOUGH_ITEMS,
		NO_INVENTORY_SPACE,
		SILENT;
		
		/**
		 * Each constant holds its own Problem. This default has no plugin and notifies nothing
		 * until the field is replaced.
		 */
		private Problem instance = new Problem(){
			@Override
			public @Nullable Plugin getPlugin(){
				return null;
			}
			
			@Override
			public void handleNotification(PlayerBuyInShopEvent event){ }
		};
		
		/**
		 * Returns whatever the field currently holds, so compare against get() rather than against
		 * an instance saved earlier.
		 */
		public Problem get(){
			return this.instance;
		}
	}
}
