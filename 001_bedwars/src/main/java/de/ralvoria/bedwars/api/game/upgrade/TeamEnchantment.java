package de.ralvoria.bedwars.api.game.upgrade;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * An enchantment that every item of a kind (target) gets for all members of a team, e.g. from the
 * sharpness upgrade.
 */
public class TeamEnchantment {

	private final Target target;
	private final Enchantment enchantment;
	private final int level;

	public TeamEnchantment(Target target, Enchantment enchantment, int level){
		if(target == null || enchantment == null)
			throw new IllegalArgumentException("target and enchantment must not be null");

		this.target = target;
		this.enchantment = enchantment;
		// The level is stored as given; no range is enforced here.
		this.level = level;
	}

	public Target getTarget(){
		return this.target;
	}

	public Enchantment getEnchantment(){
		return this.enchantment;
	}

	public int getLevel(){
		return this.level;
	}

	public enum Target {
		SWORD,
		AXE,
		PICKAXE,
		ARMOR,
		MACE;

		/**
		 * The kind of items the material is of; null when it is none of them.
		 */
		@Nullable
		public static Target byMaterial(Material material){
			// A throwaway stack lets a bare material go through the same isApplicable check as
			// real items.
			final ItemStack item = new ItemStack(material);

			// Targets are tried in declaration order and the first match wins, so reordering the
			// constants changes the result for a material that fits two.
			for(Target target : values()){
				if(target.isApplicable(item))
					return target;
			}

			return null;
		}

		/**
		 * Whether the item is of this kind.
		 */
		public boolean isApplicable(ItemStack item){
			// A null item is never applicable, so the layer never receives null.
			return item != null && BedwarsAPILayer.INSTANCE.isApplicable(this, item);
		}
	}
}
