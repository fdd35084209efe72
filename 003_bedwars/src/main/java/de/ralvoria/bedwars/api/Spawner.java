/*
 * Models a named spawner with a shop icon, and leaves the drop and buy event reactions to
 * subclasses. The constructor sets the given stack's amount to 1 and stores that same object, so
 * the caller's stack changes too. Cloning copies the icon so copies don't share it.
 */
package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.api.event.DropEvent;
import de.ralvoria.bedwars.api.event.ShopBuyEvent;

import org.bukkit.inventory.ItemStack;

public abstract class Spawner implements Cloneable {

	private ItemStack shopIcon;
	private String name;
	
	public abstract void onDropEvent(final DropEvent e);
	
	public abstract void onBuyEvent(final ShopBuyEvent e);

	public Spawner(final ItemStack is, final String name){
		is.setAmount(1);
		
		this.shopIcon = is;
		this.name = name;
	}

	/**
	 * On CloneNotSupportedException it prints the trace and returns null.
	 */
	@Override
	public Spawner clone() {
		try {
			final Spawner spawner = (Spawner) super.clone();

			if(this.shopIcon != null)
				spawner.shopIcon = this.shopIcon.clone();

			return spawner;
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
			return null;
		}
	}

	public ItemStack getShopIcon(){
		return this.shopIcon;
	}
	
	public String getName(){
		return this.name;
	}

}
