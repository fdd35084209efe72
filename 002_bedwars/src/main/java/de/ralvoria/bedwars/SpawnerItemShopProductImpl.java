/*
 * A shop product that gives the materials of a spawner drop type. It reuses the item-product
 * giving path through an overridden getItemStacks. As a result, the stamping and amount scaling in
 * getGivingItems apply to the drop materials instead of a stored stack.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.api.game.shop.product.SpawnerItemShopProduct;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class SpawnerItemShopProductImpl extends ItemShopProductImpl implements SpawnerItemShopProduct, Cloneable {

	public DropType dropType;
	public int amount = 1;

	public SpawnerItemShopProductImpl(ShopItem2 item){
		super(item);
	}

	public SpawnerItemShopProductImpl(ShopItem2 item, UUID uuid){
		super(item, uuid);
	}

	@Override
	public ShopProductType getType(){
		return ShopProductType.SPAWNER_ITEM;
	}

	@Override
	public int getAmount(){
		return this.amount;
	}

	@Override
	public boolean setAmount(int amount){
		// Floors at 1, so the default of 1 is also the minimum.
		this.amount = Integer.max(1, amount);
		return true;
	}

	@Override
	public ItemStack[] getItemStacks(){
		final ItemStack[] itemStacks = this.dropType.getDroppingMaterials();

		for(ItemStack itemStack:itemStacks)
			itemStack.setAmount(this.amount);

		return itemStacks;
	}

	@Override
	public void setItemStack(ItemStack itemStack){
		throw new UnsupportedOperationException("You may not change the ItemStack of a " + this.getType().name());
	}

	@Override
	protected String getFallbackName(@Nullable CommandSender sender){
		// Needs a drop type to be set, since getName is called on it.
		return this.dropType.getName(sender);
	}

	@Override
	public DropType getDropType(){
		return this.dropType;
	}

	@Override
	public void setDropType(DropType dropType){
		Validate.notNull(dropType, "dropType");
		this.dropType = dropType;
	}

	@Override
	public SpawnerItemShopProductImpl copy(){
		return (SpawnerItemShopProductImpl) super.copy();
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return this.copy();
	}
}
