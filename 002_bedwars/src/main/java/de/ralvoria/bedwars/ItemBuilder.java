package de.ralvoria.bedwars;

import org.bukkit.inventory.ItemStack;

/**
 * Makes new item stacks from the ItemType constants.
 */
public class ItemBuilder {

	/**
	 * A new stack of one item. Throws IllegalArgumentException for a type this server does not
	 * support (see ItemType.isSupported()).
	 */
	public static ItemStack create(ItemType type){
		if(type == null)
			throw new IllegalArgumentException("type is null");
		if(type.item == null)
			throw new IllegalArgumentException("Material " + type.name() + " is not supported by this server");

		// The template is cloned so callers never alter the shared ItemType stack, and the amount
		// is reset to 1 whatever the template holds.
		final ItemStack stack = type.item.clone();

		stack.setAmount(1);

		return stack;
	}

	/**
	 * A new stack of the given size.
	 */
	public static ItemStack create(ItemType type, int amount){
		final ItemStack stack = create(type);

		stack.setAmount(amount);

		return stack;
	}
}
