package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemType;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionType;

/**
 * The built-in shop: nine pages (blocks, food, armor, swords, bows, pickaxes, potions, special
 * items, extras), each item with one product and one price. ShopConfig has it written when no shop
 * file exists yet and then reads the written file like any other.
 */
public class DefaultShopConfig {

	/**
	 * The strongest bow of the built-in shop (Power 2); buying it earns the best-bow achievement.
	 * Null until the built-in shop was created.
	 */
	@Nullable
	public static ShopItem2 opBow;

	/**
	 * Builds the pages on Registries.shopPages, writes them to the shop file and takes them off the
	 * registry again, so that the caller reads the file as the shop. The prices use the spawners
	 * iron (cheap), gold (middle) and emerald (dear); items whose spawner is not configured are
	 * left out.
	 */
	public static void createDefaultShop(){
		// A spawner that is missing is null here. Only the items priced in it are skipped, not
		// their pages.
		final DropType cheap = findDropType("iron");
		final DropType middle = findDropType("gold");
		final DropType dear = findDropType("emerald");

		// Pages are stored in this order, which is also the order in the written file.
		final ShopPage2 pageBlocks = page("%Shop_Page_Block%", MaterialMapping.SANDSTONE);
		final ShopPage2 pageFoods = page("%Shop_Page_Food%", MaterialMapping.APPLE);
		final ShopPage2 pageArmor = page("%Shop_Page_Armor%", MaterialMapping.IRON_CHESTPLATE);
		final ShopPage2 pageSword = page("%Shop_Page_Sword%", MaterialMapping.WOODEN_SWORD);
		final ShopPage2 pageBow = page("%Shop_Page_Bow%", MaterialMapping.BOW);
		final ShopPage2 pagePickaxe = page("%Shop_Page_Pickaxe%", MaterialMapping.STONE_PICKAXE);
		final ShopPage2 pagePotions = page("%Shop_Page_Potion%", MaterialMapping.POTION);
		final ShopPage2 pageSpecial = page("%Shop_Page_Special%", MaterialMapping.TNT);
		final ShopPage2 pageExtra = page("%Shop_Page_Extra%", MaterialMapping.FISHING_ROD);

		// -------- ## --- BLOCKS --- ## -------- //
		addItem(pageBlocks, "%Shop_Item_HardenedClay%", 32, stack(MaterialMapping.WHITE_TERRACOTTA), 2, cheap, 1);
		addItem(pageBlocks, "%Shop_Item_Endstone%", 6, stack(MaterialMapping.END_STONE), 1, cheap, 10);
		addItem(pageBlocks, "%Shop_Item_Chest%", 1, stack(MaterialMapping.CHEST), 1, middle, 1);
		addItem(pageBlocks, "%Shop_Item_Enderchest%", 1, stack(MaterialMapping.ENDER_CHEST), 1, dear, 1);
		addItem(pageBlocks, "%Shop_Item_Ladder%", 3, stack(MaterialMapping.LADDER), 6, cheap, 1);
		addItem(pageBlocks, "%Shop_Item_Web%", 3, stack(MaterialMapping.COBWEB), 1, cheap, 10);

		// -------- ## --- FOODS --- ## -------- //
		addItem(pageFoods, "%Shop_Item_Apple%", 8, stack(MaterialMapping.APPLE), 1, cheap, 1);
		addItem(pageFoods, "%Shop_Item_GrilledPork%", 8, stack(MaterialMapping.COOKED_PORKCHOP), 1, cheap, 4);
		addItem(pageFoods, "%Shop_Item_Cake%", 1, stack(MaterialMapping.CAKE_ITEM), 1, middle, 3);
		addItem(pageFoods, "%Shop_Item_GoldenApple%", 1, stack(MaterialMapping.GOLDEN_APPLE), 1, dear, 2);

		// -------- ## --- ARMOR --- ## -------- //
		addItem(pageArmor, "%Shop_Item_LeatherHelmet%", 1,
				enchanted(MaterialMapping.LEATHER_HELMET, Enchantment.PROTECTION_ENVIRONMENTAL, 1), 1, cheap, 5);
		addItem(pageArmor, "%Shop_Item_LeatherLeggings%", 1,
				enchanted(MaterialMapping.LEATHER_LEGGINGS, Enchantment.PROTECTION_ENVIRONMENTAL, 1), 1, cheap, 5);
		addItem(pageArmor, "%Shop_Item_LeatherBoots%", 1,
				enchanted(MaterialMapping.LEATHER_BOOTS, Enchantment.PROTECTION_ENVIRONMENTAL, 1), 1, cheap, 5);
		// the three chestplate levels differ only in enchantments and price
		addItem(pageArmor, "%Shop_Item_ChainmailChestplateLVL1%", 1, stack(MaterialMapping.CHAINMAIL_CHESTPLATE), 1, middle, 1);
		addItem(pageArmor, "%Shop_Item_ChainmailChestplateLVL2%", 1,
				enchanted(MaterialMapping.CHAINMAIL_CHESTPLATE, Enchantment.PROTECTION_ENVIRONMENTAL, 1), 1, middle, 3);
		addItem(pageArmor, "%Shop_Item_ChainmailChestplateLVL3%", 1,
				ItemUtils.addEnchant(enchanted(MaterialMapping.CHAINMAIL_CHESTPLATE, Enchantment.PROTECTION_ENVIRONMENTAL, 1),
						Enchantment.PROTECTION_PROJECTILE, 1), 1, middle, 7);
		addSpecialItem(pageArmor, "%Shop_Item_MagnetShoes%", 1, SpecialItemType.MAGNETIC_SHOES, dear, 5);

		// -------- ## --- SWORDS --- ## -------- //
		addItem(pageSword, "%Shop_Item_KnockbackStick%", 1, enchanted(MaterialMapping.STICK, Enchantment.KNOCKBACK, 1), 1, cheap, 10);
		addItem(pageSword, "%Shop_Item_SwordLVL1%", 1, stack(MaterialMapping.WOODEN_SWORD), 1, middle, 2);
		addItem(pageSword, "%Shop_Item_SwordLVL2%", 1, stack(MaterialMapping.STONE_SWORD), 1, middle, 5);
		addItem(pageSword, "%Shop_Item_SwordLVL3%", 1, stack(MaterialMapping.IRON_SWORD), 1, dear, 2);

		// -------- ## --- BOWS --- ## -------- //
		addItem(pageBow, "%Shop_Item_BowLVL1%", 1, stack(MaterialMapping.BOW), 1, dear, 3);
		addItem(pageBow, "%Shop_Item_BowLVL2%", 1, enchanted(MaterialMapping.BOW, Enchantment.ARROW_DAMAGE, 1), 1, dear, 5);
		// Only this item is kept. opBow stays null when the dear spawner is missing, because
		// addItem then returns null.
		opBow = addItem(pageBow, "%Shop_Item_BowLVL3%", 1, enchanted(MaterialMapping.BOW, Enchantment.ARROW_DAMAGE, 2), 1, dear, 8);
		addItem(pageBow, "%Shop_Item_Arrow%", 3, stack(MaterialMapping.ARROW), 5, middle, 1);

		// -------- ## --- PICKAXES --- ## -------- //
		addItem(pagePickaxe, "%Shop_Item_PickaxeLVL1%", 1, enchanted(MaterialMapping.WOODEN_PICKAXE, Enchantment.DIG_SPEED, 1), 1, cheap, 30);
		addItem(pagePickaxe, "%Shop_Item_PickaxeLVL2%", 1, enchanted(MaterialMapping.STONE_PICKAXE, Enchantment.DIG_SPEED, 1), 1, middle, 2);
		addItem(pagePickaxe, "%Shop_Item_PickaxeLVL3%", 1, enchanted(MaterialMapping.GOLDEN_PICKAXE, Enchantment.DURABILITY, 1), 1, dear, 2);

		// -------- ## --- POTIONS --- ## -------- //
		addItem(pagePotions, "%Shop_Item_PotionSwiftness%", 1, potion(PotionType.SPEED, 60 * 60), 1, middle, 4);
		addItem(pagePotions, "%Shop_Item_PotionRegeneration%", 1, potion(PotionType.REGEN, 60 * 15), 1, dear, 4);
		addItem(pagePotions, "%Shop_Item_PotionHealing%", 1, potion(PotionType.INSTANT_HEAL, 0), 1, middle, 5);
		addItem(pagePotions, "%Shop_Item_PotionStrength%", 1, potion(PotionType.STRENGTH, 60 * 60), 1, dear, 4);

		// -------- ## --- SPECIAL --- ## -------- //
		addSpecialItem(pageSpecial, "%Shop_Item_Teleporter%", 1, SpecialItemType.TELEPORTER, dear, 3);
		addSpecialItem(pageSpecial, "%Shop_Item_Minishop%", 1, SpecialItemType.MINI_SHOP, middle, 2);
		addSpecialItem(pageSpecial, "%Shop_Item_Rescueplatform%", 1, SpecialItemType.RESCUE_PLATFORM, dear, 5);
		addSpecialItem(pageSpecial, "%Shop_Item_Tntsheep%", 1, SpecialItemType.TNT_SHEEP, cheap, 64);
		addSpecialItem(pageSpecial, "%Shop_Item_Trap%", 1, SpecialItemType.TRAP, middle, 1);
		addSpecialItem(pageSpecial, "%Shop_Item_Bridge%", 2, SpecialItemType.BRIDGE, dear, 2);
		addSpecialItem(pageSpecial, "%Shop_Item_GuardDog%", 1, SpecialItemType.GUARD_DOG, dear, 1);
		addSpecialItem(pageSpecial, "%Shop_Item_Tracker%", 1, SpecialItemType.TRACKER, dear, 2);
		addSpecialItem(pageSpecial, "%Shop_Item_Fireball%", 1, SpecialItemType.FIREBALL, middle, 32);

		// -------- ## --- EXTRA --- ## -------- //
		addItem(pageExtra, "%Shop_Item_TNT%", 1, stack(MaterialMapping.TNT), 1, middle, 10);
		addItem(pageExtra, "%Shop_Item_Enderpearl%", 1, stack(MaterialMapping.ENDER_PEARL), 1, dear, 5);
		addItem(pageExtra, "%Shop_Item_Snowball%", 1, stack(MaterialMapping.SNOWBALL), 1, cheap, 8);
		addItem(pageExtra, "%Shop_Item_FishingRod%", 1, stack(MaterialMapping.FISHING_ROD), 1, dear, 2);

		// The file is what the caller reads next; the pages built here only serve to write it.
		ShopConfig.save();
		Registries.shopPages.clear();
	}

	@Nullable
	private static DropType findDropType(String id){
		final DropType dropType = Registries.dropTypes.find(id).orElse(null);

		if(dropType == null)
			Logger.warn("The spawner \"" + id + "\" is missing; the default shop leaves out the items that cost it", "Shop");

		return dropType;
	}

	/**
	 * Stores the page under its name, with a fresh stack of the material as its icon.
	 */
	private static ShopPage2 page(String name, MaterialMapping icon){
		final ShopPage2 page = new ShopPage2(name);

		page.setIcon(stack(icon));
		Registries.shopPages.store(page.getName(), page);

		return page;
	}

	private static ItemStack stack(MaterialMapping material){
		return ItemFactory.create(material);
	}

	private static ItemStack enchanted(MaterialMapping material, Enchantment enchantment, int level){
		return ItemUtils.addEnchant(stack(material), enchantment, level);
	}

	private static ItemStack potion(PotionType type, int duration){
		return ItemUtils.applyPotion(stack(MaterialMapping.POTION), type, duration, 0);
	}

	/**
	 * Adds an item that sells the stack (amount times per purchase) for the price; its icon is a
	 * single one of the stack, enchantments included.
	 *
	 * @return the item, or null when the price's spawner is missing
	 */
	@Nullable
	private static ShopItem2 addItem(ShopPage2 page, String name, int capsMultiply, ItemStack product, int amount,
			@Nullable DropType priceType, int priceAmount){
		// A missing spawner skips the item without another warning; findDropType has already
		// warned once for that spawner.
		if(priceType == null)
			return null;

		// The icon and the product are separate clones, so setting the icon's amount to 1 touches
		// neither the product nor the caller's stack.
		final ItemStack icon = product.clone();

		icon.setAmount(1);

		final ShopItem2 item = newItem(page, name, capsMultiply, icon);
		final ItemProductImpl itemProduct = new ItemProductImpl(item);

		itemProduct.item = product.clone();
		itemProduct.setAmount(amount);
		item.products.add(itemProduct);

		return finishItem(page, item, priceType, priceAmount);
	}

	/**
	 * Adds an item that sells one of the special item; its icon is the special item's stack.
	 *
	 * @return the item, or null when the special item isn't registered or the price's spawner is
	 *         missing
	 */
	@Nullable
	private static ShopItem2 addSpecialItem(ShopPage2 page, String name, int capsMultiply, SpecialItemType type,
			@Nullable DropType priceType, int priceAmount){
		final SpecialItem specialItem = type.getItem();

		// This is checked before the price, so a special item that isn't registered is warned
		// about even when its spawner is also missing.
		if(specialItem == null){
			Logger.warn("The special item \"" + type.getId() + "\" isn't registered; the default shop leaves it out", "Shop");
			return null;
		}

		if(priceType == null)
			return null;

		final ShopItem2 item = newItem(page, name, capsMultiply, specialItem.getOriginalItemStack());
		final SpecialItemProduct product = new SpecialItemProduct(item);

		product.specialItemId = specialItem.getId();
		// A special item always sells one per purchase.
		product.setAmount(1);
		item.products.add(product);

		return finishItem(page, item, priceType, priceAmount);
	}

	private static ShopItem2 newItem(ShopPage2 page, String name, int capsMultiply, ItemStack icon){
		// the id is derived like the one ShopConfig derives when reading an item without id
		final ShopItem2 item = new ShopItem2(ShopItem2.generateId(page, name, icon), true, page, name);

		item.setIcon(icon);
		item.setCapsMultiply(capsMultiply);

		return item;
	}

	private static ShopItem2 finishItem(ShopPage2 page, ShopItem2 item, DropType priceType, int priceAmount){
		final ShopItemPrice price = new ShopItemPrice(item);

		price.dropType = priceType;
		price.setGeneralAmount(priceAmount);
		item.prices.add(price);

		// The item goes on the page only after it has its product and its price.
		page.items.add(item);

		return item;
	}
}
