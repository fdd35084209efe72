package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.api.ShopOpenType;
import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called when a player buys an item in the shop. The purchase only goes through when no
 * {@link ShopBuyProblem} is left in {@link #getProblems()}.
 */
public class ShopBuyEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final @Nullable Arena2 arena;
	private final Player player;
	private final ShopItem item;
	private int amount;
	private final ShopOpenType openType;
	private final boolean shiftClick;
	private final List<ShopBuyProblem> problems;
	private boolean takingPayments = true;
	private boolean givingProducts = true;
	
	public ShopBuyEvent(@Nullable Arena2 arena, Player player, ShopItem item, int amount, ShopOpenType openType, boolean shiftClick, List<ShopBuyProblem> problems){
		this.arena = arena;
		this.player = player;
		this.item = item;
		this.amount = amount;
		this.openType = openType;
		this.shiftClick = shiftClick;
		this.problems = problems;
	}
	
	public @Nullable Arena2 getArena(){
		return this.arena;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public ShopItem getItem(){
		return this.item;
	}
	
	public int getAmount(){
		return this.amount;
	}
	
	public void setAmount(int amount){
		this.amount = amount;
	}
	
	public ShopOpenType getOpenType(){
		return this.openType;
	}
	
	public boolean isShiftClick(){
		return this.shiftClick;
	}
	
	public List<ShopBuyProblem> getProblems(){
		return this.problems;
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
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
	
	
	/**
	 * Something that keeps the purchase from happening. The default problems give no feedback of
	 * their own; the shop tells the player through its configured messages.
	 */
	public static abstract class ShopBuyProblem {
		
		public static final ShopBuyProblem DEFAULT_NOT_ENOUGH_ITEMS = new DefaultShopBuyProblem("not_enough_items");
		public static final ShopBuyProblem DEFAULT_INSUFFICIENT_PERMISSIONS = new DefaultShopBuyProblem("insufficient_permissions");
		public static final ShopBuyProblem DEFAULT_ONETIMEPURCHASE = new DefaultShopBuyProblem("onetimepurchase");
		public static final ShopBuyProblem DEFAULT_BUYGROUP = new DefaultShopBuyProblem("buygroup");
		
		public abstract String getId();
		
		public abstract void handleFeedback(ShopBuyEvent event);
	}
	
	private static class DefaultShopBuyProblem extends ShopBuyProblem {
		
		private final String id;
		
		private DefaultShopBuyProblem(String id){
			this.id = id;
		}
		
		@Override
		public String getId(){
			return this.id;
		}
		
		@Override
		public void handleFeedback(ShopBuyEvent event){ }
	}
}
