/*
 * Describes a merchant window as a title plus an ordered list of trades, and open passes the
 * merchant and a player to openMerchant on the current version info. A Trade holds a result, two
 * ingredient slots, a use limit, a separately settable actual result and an optional buy callback.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class VillagerMerchant {

	private String title;
	private List<Trade> offers = new ArrayList<>();
	
	public VillagerMerchant() {
		this("Villager");
	}
	
	public VillagerMerchant(String title) {
		this.title = title;
	}
	
	public void addOffer(Trade trade) {
		this.offers.add(trade);
	}
	
	public boolean removeOffer(Trade trade) {
		return this.offers.remove(trade);
	}
	
	/**
	 * Returns the live list, so changes made through it affect later opens.
	 */
	public List<Trade> getOffers() {
		return this.offers;
	}
	
	public void open(Player player) {
		// Version.getCurrent() stays null until Version.init has parsed the server version.
		Version.getCurrent().openMerchant(this, player);
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public static class Trade {
		
		private final ItemStack result;
		private final ItemStack[] ingredients;
		private int maxUses = Integer.MAX_VALUE;
		private ItemStack actualResult;
		private Runnable buyListener;
		
		public Trade(ItemStack result, ItemStack ingredient) {
			this(result, ingredient, null);
		}
		
		public Trade(ItemStack result, ItemStack ingredient, @Nullable ItemStack secondIngredient) {
			this.result = result;
			// actualResult starts as the same object as result and only differs after
			// setActualResult is called.
			this.actualResult = result;
			// The array always has two slots, and the second is null when the two-argument
			// constructor is used.
			this.ingredients = new ItemStack[2];
			this.ingredients[0] = ingredient;
			this.ingredients[1] = secondIngredient;
		}
		
		public ItemStack getResult() {
			return this.result;
		}
		
		public ItemStack[] getIngredients() {
			return this.ingredients;
		}
		
		public int getMaxUses() {
			return this.maxUses;
		}
		
		public void setMaxUses(int maxUses) {
			this.maxUses = maxUses;
		}
		
		public ItemStack getActualResult() {
			return this.actualResult;
		}
		
		public void setActualResult(ItemStack actualResult) {
			this.actualResult = actualResult;
		}
		
		public Runnable getBuyListener() {
			return buyListener;
		}
		
		public void setBuyListener(Runnable buyListener) {
			this.buyListener = buyListener;
		}
	}
}
