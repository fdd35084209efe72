/*
 * A shop product that gives a registered special item. It keeps only the item's id and looks the
 * item up in the registry on every use. The stack comes from the special item, is sized by amount,
 * and goes through the inherited giving path; decorateStack also tags the result with the special
 * item id. An id with no registered item yields no stacks and a placeholder name instead of an
 * error.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.api.game.shop.product.SpecialItemShopProduct;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SpecialItemShopProductImpl extends ItemShopProductImpl implements SpecialItemShopProduct, Cloneable {

	public String specialItemId;
	public int amount = 1;

	public SpecialItemShopProductImpl(ShopItem2 item){
		super(item);
	}

	public SpecialItemShopProductImpl(ShopItem2 item, UUID uuid){
		super(item, uuid);
	}

	@Override
	public ShopProductType getType(){
		return ShopProductType.SPECIAL_ITEM;
	}

	@Override
	public int getAmount(){
		return this.amount;
	}

	@Override
	public boolean setAmount(int amount){
		this.amount = Integer.max(1, amount);
		return true;
	}

	@Override
	public ItemStack[] getItemStacks(){
		final SpecialItem specialItem = this.getSpecialItem();

		if(specialItem == null)
			return new ItemStack[0];

		final ItemStack itemStack = specialItem.getItemStack();

		// Sets the count on the stack taken from the special item; the purchase amount then
		// multiplies it in getGivingItems.
		itemStack.setAmount(this.amount);

		return new ItemStack[]{ itemStack };
	}

	@Override
	public void setItemStack(ItemStack itemStack){
		throw new UnsupportedOperationException("You may not change the ItemStack of a " + this.getType().name());
	}

	@Override
	protected String getFallbackName(@Nullable CommandSender sender){
		final SpecialItem specialItem = this.getSpecialItem();

		return specialItem != null ? specialItem.getName(sender) : "No special item under id";
	}

	@Override
	public SpecialItem getSpecialItem(){
		final Optional optional = Registries.specialItems.findById(this.specialItemId);
		// Registry entries are references, so the found entry is unwrapped; an unknown id gives
		// null.
		return optional.isPresent() ? (SpecialItem) ((Registries.Reference) optional.get()).get() : null;
	}

	@Override
	public String getSpecialItemId(){
		return this.specialItemId;
	}

	@Override
	public void setSpecialItem(SpecialItem specialItem){
		Validate.notNull(specialItem, "item");
		// Stores only the id, so the product follows whatever item is registered under that id
		// later.
		this.specialItemId = specialItem.getId();
	}

	@Override
	public void setSpecialItemId(String specialItemId){
		Validate.notNull(specialItemId, "specialItemId");
		this.specialItemId = specialItemId;
	}

	@Override
	public ItemStack decorateStack(ItemStack stack, Player player, @Nullable Team team){
		final SpecialItem specialItem = this.getSpecialItem();
		// The base decoration runs first; the id tag is then added only when the special item
		// still resolves.
		ItemStack returnStack = super.decorateStack(stack, player, team);

		if(specialItem != null){
			returnStack = SpecialItemTags.applyId(
					returnStack,
					this.getSpecialItemId()
			);
		}

		return returnStack;
	}

	@Override
	public SpecialItemShopProductImpl copy(){
		return (SpecialItemShopProductImpl) super.copy();
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return this.copy();
	}
}
