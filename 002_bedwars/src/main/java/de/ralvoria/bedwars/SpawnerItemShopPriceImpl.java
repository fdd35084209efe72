/*
 * A price paid in spawner drops. The drop type supplies the name, icon and materials, and amount
 * says how many of each are charged. getItemStacks scales each material stack by the amount, and
 * setGeneralAmount keeps the amount at least 1.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.price.ShopPriceType;
import de.ralvoria.bedwars.api.game.shop.price.SpawnerItemShopPrice;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SpawnerItemShopPriceImpl extends ItemShopPriceBase implements SpawnerItemShopPrice, Cloneable {

	public DropType dropType;
	public int amount;

	public SpawnerItemShopPriceImpl(ShopItem2 item){
		super(item);
	}

	@Override
	public ShopPriceType getType(){
		return ShopPriceType.SPAWNER_ITEM;
	}

	@Override
	public String getDisplayName(CommandSender sender){
		return this.dropType.getName(sender);
	}

	@Override
	public String getDisplayName(@Nullable CommandSender sender, int amount){
		return this.dropType.getName(sender, amount);
	}

	@Override
	public ItemStack getDisplayItem(Player player){
		final ItemStack itemStack = this.dropType.getIcon();

		// The icon shows the price amount as its stack size.
		itemStack.setAmount(this.amount);

		return itemStack;
	}

	@Override
	public int getGeneralAmount(){
		return this.amount;
	}

	@Override
	public boolean setGeneralAmount(int amount){
		// Floors at 1, so 0 or -5 become 1.
		this.amount = Integer.max(1, amount);
		return true;
	}

	@Override
	public ItemStack[] getItemStacks(){
		final ItemStack[] itemStacks = this.dropType.getDroppingMaterials();

		for(ItemStack itemStack:itemStacks)
			itemStack.setAmount(itemStack.getAmount() * this.amount);

		return itemStacks;
	}

	@Override
	public void setItemStack(ItemStack itemStack){
		// Always throws, because the stacks come from the drop type.
		throw new UnsupportedOperationException("You may not change the ItemStack of a " + this.getType().name());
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
	public SpawnerItemShopPriceImpl copy(){
		return (SpawnerItemShopPriceImpl) super.copy();
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return this.copy();
	}
}
