package de.ralvoria.bedwars.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * An item with a special use (older form of the special items). Its listeners are told when it is
 * bought or used.
 */
public abstract class ExtraItem {

	private final String name;
	private final ItemStack itemStack;
	private final List<ExtraItemListener> listeners = new ArrayList<>();

	public ExtraItem(String name, ItemStack itemStack){
		this.name = name;
		this.itemStack = itemStack;
	}

	public String getName(){
		return this.name;
	}

	public ItemStack getItemStack(){
		return this.itemStack;
	}

	/**
	 * A copy of the item with the given amount.
	 */
	public ItemStack getItemStack(int amount){
		final ItemStack stack = this.itemStack.clone();

		stack.setAmount(amount);

		return stack;
	}

	public void registerListener(ExtraItemListener listener){
		if(!this.listeners.contains(listener))
			this.listeners.add(listener);
	}

	public List<ExtraItemListener> getListeners(){
		return Collections.unmodifiableList(this.listeners);
	}
}
