/*
 * Base class for shop products. It holds the owning shop item, a fixed UUID, the auto-wear and
 * unbreakable flags, and an optional display-name key. Subclasses supply only the fallback name
 * used when no key is set. Copying is a shallow Object clone that subclasses cast and extend.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class AbstractShopProduct implements ShopProduct, Cloneable {

	public ShopItemImpl item;
	private final UUID id;
	private boolean autoWear = false;
	private boolean unbreakable = false;
	public String displayNameKey;

	public AbstractShopProduct(ShopItemImpl item){
		// The id stays fixed for the life of the product; the second constructor lets callers keep
		// an existing one.
		this(item, UUID.randomUUID());
	}

	public AbstractShopProduct(ShopItemImpl item, UUID uuid){
		this.item = item;
		this.id = uuid;
	}

	protected abstract String getFallbackName(@Nullable CommandSender sender);

	@Override
	public ShopItem getItem(){
		return this.item;
	}

	@Override
	public UUID getId(){
		return this.id;
	}

	@Override
	public String getDisplayName(@Nullable CommandSender sender){
		// A key that is set takes precedence and is resolved for the sender; a null key falls back
		// to the subclass name.
		return this.displayNameKey == null
				? this.getFallbackName(sender)
				: IdBuilder.of(this.displayNameKey).done(sender);
	}

	@Override
	public boolean isAutoWear(){
		return this.autoWear;
	}

	@Override
	public void setAutoWear(boolean autoWear){
		this.autoWear = autoWear;
	}

	@Override
	public boolean isUnbreakable(){
		return this.unbreakable;
	}

	@Override
	public void setUnbreakable(boolean unbreakable){
		this.unbreakable = unbreakable;
	}

	public AbstractShopProduct copy(){
		try{
			// super.clone() goes straight to Object.clone, so it does not loop through the clone()
			// override below; fields are copied shallowly, so the copy shares the same shop item.
			return (AbstractShopProduct) super.clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static Map<Enchantment, Integer> loadEnchants(ItemMeta meta){
		// Returns null when the meta has no enchant tag. Otherwise it maps each stored entry's
		// enchantment name to its integer level, the form written by
		// ItemShopProductImpl.storeEnchants.
		final CompoundNbtValue tag = (CompoundNbtValue) ItemTags.getInstance().get(meta, "mbw-upgrade-enchants");

		if(tag == null)
			return null;

		final Map<Enchantment, Integer> map = new HashMap<>();

		for(EnchantTag enchantTag:(Collection<EnchantTag>) (Collection) tag.getValue())
			map.put(Enchantment.getByName(enchantTag.getKey()), (Integer) enchantTag.getValueTag().getValue());

		return map;
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return this.copy();
	}
}
