/*
 * Holds a named group of shop items sorted into levels, keyed in insertion order, and can copy
 * itself with fresh level lists while sharing the item objects.
 */
package de.ralvoria.bedwars.game.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BuyGroup implements Cloneable {

	// Member
	private final String name;
	private Map<Integer, List<ShopItem>> items = new LinkedHashMap<>();

	public BuyGroup(String name){
		this.name = name;
	}

	public int getLowestLevel(){
		// Returns the first key inserted, which is the lowest level only if levels were added in
		// ascending order; an empty group throws NoSuchElementException.
		return this.items.keySet().iterator().next();
	}

	@Override
	public BuyGroup clone(){
		try{
			final BuyGroup r = (BuyGroup) super.clone();

			r.items = new LinkedHashMap<>();

			for(final Map.Entry<Integer, List<ShopItem>> e:this.items.entrySet())
				r.items.put(e.getKey(), new ArrayList<>(e.getValue()));

			return r;
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
			return null;
		}
	}

	public String getName(){
		return this.name;
	}

	public Map<Integer, List<ShopItem>> getItems(){
		return this.items;
	}
}
