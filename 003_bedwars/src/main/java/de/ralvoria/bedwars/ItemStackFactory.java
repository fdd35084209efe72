package de.ralvoria.bedwars;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * Makes new item stacks from the BedwarsMaterial constants.
 */
public class ItemStackFactory {

	/**
	 * A new stack of one item. Throws IllegalArgumentException for a material this server does
	 * not support (see BedwarsMaterial.isSupported()).
	 */
	public static ItemStack create(BedwarsMaterial material){
		if(material == null)
			throw new IllegalArgumentException("material is null");
		if(material.item == null)
			throw new IllegalArgumentException("Material " + material.name() + " is not supported by this server");

		// The constant's stack is cloned so that setAmount and later meta changes never alter the
		// shared template of every caller.
		final ItemStack stack = material.item.clone();

		stack.setAmount(1);

		return stack;
	}

	/**
	 * A new stack of the given size.
	 */
	public static ItemStack create(BedwarsMaterial material, int amount){
		final ItemStack stack = create(material);

		stack.setAmount(amount);

		return stack;
	}

	/**
	 * A potion stack that carries the effect of the given type. The duration is in ticks and the
	 * amplifier starts at 0 (level I). Instant effects ignore the duration.
	 */
	public static ItemStack createPotion(BedwarsMaterial material, int amount, PotionType type, int duration, int amplifier){
		final ItemStack stack = create(material, amount);

		// Only materials whose meta is potion meta get the effect; any other material comes back
		// as a plain stack of the given amount.
		if(stack.getItemMeta() instanceof PotionMeta){
			final PotionMeta meta = (PotionMeta) stack.getItemMeta();

			meta.setBasePotionType(type);

			if(type.getEffectType() != null)
				meta.addCustomEffect(new PotionEffect(type.getEffectType(), type.isInstant() ? 1 : duration, amplifier), true);

			// getItemMeta hands out a copy, so the changed meta has to be set back or the potion
			// stays plain.
			stack.setItemMeta(meta);
		}

		return stack;
	}
}
