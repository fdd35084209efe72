/*
 * A shop product that hands out a configured item stack. getGivingItems copies the template and
 * scales it by the bought amount. It then stamps the copy with team colour, a name,
 * unbreakability, the team's enchantment upgrades and the product UUID, and give equips or adds
 * the resulting stacks. The UUID tag lets findByMeta map an item back to its product through the
 * registry, and storeEnchants records upgrade levels for AbstractShopProduct.loadEnchants.
 * Subclasses replace getItemStacks, so this giving path also serves their stacks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.product.ItemShopProduct;
import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemShopProductImpl extends AbstractShopProduct implements ItemShopProduct, Cloneable {

	private static final String ID_KEY = "mbw-shop-product-id";

	/**
	 * This ItemStack field hides the inherited shop-item field of the same name; getItem() still
	 * returns the shop item.
	 */
	public ItemStack item;

	public ItemShopProductImpl(ShopItem2 item){
		super(item);
	}

	public ItemShopProductImpl(ShopItem2 item, UUID uuid){
		super(item, uuid);
	}

	@Override
	public ShopProductType getType(){
		return ShopProductType.ITEM;
	}

	@Override
	public int getAmount(){
		return this.item.getAmount();
	}

	@Override
	public boolean setAmount(int amount){
		this.item.setAmount(amount);
		return true;
	}

	@Override
	public ItemStack[] getItemStacks(){
		// Returns a clone, so callers that change the amount or meta leave the template untouched.
		return new ItemStack[]{ this.item.clone() };
	}

	@Override
	public void setItemStack(ItemStack itemStack){
		Validate.notNull(itemStack, "itemStack");
		// Stacks that cannot carry item meta (air) are rejected because giving later reads and
		// writes the meta.
		Validate.isTrue(itemStack.getItemMeta() != null, "No ItemMeta");
		// Stores a clone, so later changes to the caller's stack do not alter the product.
		this.item = itemStack.clone();
	}

	@Override
	protected String getFallbackName(@Nullable CommandSender sender){
		return MaterialNames.getReadableName(this.item.getType());
	}

	@Override
	public ItemStack[] getGivingItems(Player player, @Nullable Team team, @Nullable Arena arena, int amount){
		if(amount <= 0)
			return new ItemStack[0];

		final ShopItem shopItem = this.getItem();
		final UUID uuid = this.getId();
		final Arena2 nativeArena = arena != null ? (Arena2) arena.getNative() : null;
		final ItemStack[] itemStacks = this.getItemStacks();
		final ItemStack[] outStacks = new ItemStack[itemStacks.length];

		for(int i = 0; i < itemStacks.length; i++){
			ItemStack itemStack = itemStacks[i];

			if(ConfigValue.dye_block && team != null)
				itemStack = ItemUtils.applyTeamColor(itemStack, team);

			// Scales per unit: a template of 2 bought 3 times gives a stack of 6.
			itemStack.setAmount(itemStack.getAmount() * amount);

			final ItemMeta meta = itemStack.getItemMeta();

			// set name
			if(!meta.hasDisplayName()){
				// A name already on the template wins; the shop item's name is added only when it
				// is non-empty.
				final String name = shopItem.getDisplayName(player);

				if(!name.isEmpty())
					meta.setDisplayName(ChatColor.WHITE + name);
			}

			// set unbreakable
			if(this.isUnbreakable())
				ItemUtils.setUnbreakable(meta, true);

			// upgrade enchants
			if(team != null && nativeArena != null){
				final Map<Enchantment, Integer> enchants = nativeArena.getEnchantmentUpgrades().getEnchantmentsForMaterial(team, itemStack.getType());

				if(!enchants.isEmpty()){
					for(Map.Entry<Enchantment, Integer> e:enchants.entrySet())
						meta.addEnchant(e.getKey(), e.getValue() + meta.getEnchantLevel(e.getKey()), true);

					storeEnchants(meta, enchants);
				}
			}

			// add id
			ServerVersion.getNms().setMetaData(
					meta,
					ID_KEY,
					new IntArrayTag2(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits())
			);

			// Changes to the meta take effect only once the meta is written back to the stack.
			itemStack.setItemMeta(meta);
			outStacks[i] = itemStack;
		}

		return outStacks;
	}

	@Override
	public void give(Player player, @Nullable Team team, @Nullable Arena arena, int amount){
		if(amount <= 0)
			return;

		for(ItemStack itemStack:this.getGivingItems(player, team, arena, amount)){
			// With auto-wear on, the stack is first tried as worn gear; when that fails, or
			// auto-wear is off, it goes to the inventory.
			if(!this.isAutoWear() || !AutoWearGiver.tryWear(player, itemStack, true))
				AutoWearGiver.give(player, itemStack);
		}
	}

	@Override
	public ItemShopProductImpl copy(){
		final ItemShopProductImpl copy = (ItemShopProductImpl) super.copy();

		// Deep-copies the stack so the copy and the original do not share a mutable template.
		copy.item = this.item != null ? this.item.clone() : null;

		return copy;
	}

	/**
	 * Unlike getGivingItems, this always sets the shop name when it is non-empty and leaves
	 * amount, unbreakability and enchantments alone. It can return a different stack than the one
	 * passed in when team colouring replaces it.
	 */
	public ItemStack decorateStack(ItemStack stack, Player player, @Nullable Team team){
		final ShopItem shopItem = this.getItem();
		final UUID uuid = this.getId();

		if(ConfigValue.dye_block && team != null)
			stack = ItemUtils.applyTeamColor(stack, team);

		final ItemMeta meta = stack.getItemMeta();

		// set display name
		final String name = shopItem.getDisplayName(player);

		if(!name.isEmpty())
			meta.setDisplayName(ChatColor.WHITE + name);

		// add id
		ServerVersion.getNms().setMetaData(
				meta,
				ID_KEY,
				new IntArrayTag2(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits())
		);

		stack.setItemMeta(meta);
		return stack;
	}

	public static void storeEnchants(ItemMeta meta, Map<Enchantment, Integer> enchants){
		// Each entry is stored as the enchantment's name and its integer level inside a new
		// compound tag.
		final CompoundTag2 tag = new CompoundTag2();

		for(Map.Entry<Enchantment, Integer> e:enchants.entrySet()){
			final Enchantment enchantment = e.getKey();
			final int level = e.getValue();

			((Collection) tag.getValue()).add(new CompoundEntry(enchantment.getName(), new IntTag2(Integer.valueOf(level))));
		}

		ServerVersion.getNms().setMetaData(meta, "mbw-upgrade-enchants", tag);
	}

	@Nullable
	public static ItemShopProductImpl findByMeta(ItemMeta meta){
		final IntArrayTag2 idTag = (IntArrayTag2) ServerVersion.getNms().getMetaData(
				meta,
				ID_KEY
		);

		if(idTag == null)
			return null;

		final long[] values = idTag.getLongArray();
		// The two longs are the UUID halves written under ID_KEY; a registered UUID yields its
		// product, otherwise the result is null.
		final UUID uuid = new UUID(values[0], values[1]);

		return (ItemShopProductImpl) Registries.shopProducts.find(uuid).orElse(null);
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return this.copy();
	}
}
