/*
 * Builds the built-in shop catalogue in code and hands it to ShopConfig. Nine ShopPage2 pages are
 * created, given icons and appended to the shared BedwarsUtil.shopPages collection. Each entry
 * then follows one fixed sequence: make a ShopItem, set its caps multiplier and icon, attach
 * exactly one product and one ShopPrice tied to one of three DropType values, and add the item to
 * its page. After every page is filled, ShopConfig.save() runs, then ShopConfig.load().
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.ExtraItemType;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.game.DropType;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.game.shop.ShopItemProduct;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopPrice;
import de.ralvoria.bedwars.game.shop.ShopSpecialProduct;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionType;

/**
 * Holds no state of its own; all results land in BedwarsUtil.shopPages and in the page, item,
 * product and price objects built by createDefaultShop.
 */
public class DefaultShopConfig {

	/**
	 * Static, no arguments, no return value. Nothing here clears BedwarsUtil.shopPages first, so
	 * each call appends another nine pages. The ShopConfig save and load happen only at the very
	 * end, after every item has been attached to its page.
	 */
	public static void createDefaultShop(){
		// Each page takes a placeholder-style key wrapped in percent signs, not display text. The
		// key is passed through unchanged.
		ShopPage2 pageBlocks = new ShopPage2("%Shop_Page_Block%");
		ShopPage2 pageFoods = new ShopPage2("%Shop_Page_Food%");
		ShopPage2 pageArmor = new ShopPage2("%Shop_Page_Armor%");
		ShopPage2 pageSword = new ShopPage2("%Shop_Page_Sword%");
		ShopPage2 pageBow = new ShopPage2("%Shop_Page_Bow%");
		ShopPage2 pagePickaxe = new ShopPage2("%Shop_Page_Pickaxe%");
		ShopPage2 pagePotions = new ShopPage2("%Shop_Page_Potion%");
		ShopPage2 pageSpecial = new ShopPage2("%Shop_Page_Special%");
		ShopPage2 pageExtra = new ShopPage2("%Shop_Page_Extra%");
		// Page icons are fresh ItemStacks from ItemStackFactory.create. The Blocks page shows
		// sandstone, although the block items sold on it are clay, end stone, chests, ladders and
		// cobwebs.
		pageBlocks.setIcon(ItemStackFactory.create(BedwarsMaterial.SANDSTONE));
		pageFoods.setIcon(ItemStackFactory.create(BedwarsMaterial.APPLE));
		pageArmor.setIcon(ItemStackFactory.create(BedwarsMaterial.IRON_CHESTPLATE));
		pageSword.setIcon(ItemStackFactory.create(BedwarsMaterial.WOODEN_SWORD));
		pageBow.setIcon(ItemStackFactory.create(BedwarsMaterial.BOW));
		pagePickaxe.setIcon(ItemStackFactory.create(BedwarsMaterial.STONE_PICKAXE));
		pagePotions.setIcon(ItemStackFactory.create(BedwarsMaterial.POTION));
		pageSpecial.setIcon(ItemStackFactory.create(BedwarsMaterial.TNT));
		pageExtra.setIcon(ItemStackFactory.create(BedwarsMaterial.FISHING_ROD));

		// Pages are appended in this order: blocks, foods, armor, sword, bow, pickaxe, potions,
		// special, extra. Any code that walks shopPages in insertion order sees them in this
		// sequence.
		BedwarsUtil.shopPages.add(pageBlocks);
		BedwarsUtil.shopPages.add(pageFoods);
		BedwarsUtil.shopPages.add(pageArmor);
		BedwarsUtil.shopPages.add(pageSword);
		BedwarsUtil.shopPages.add(pageBow);
		BedwarsUtil.shopPages.add(pagePickaxe);
		BedwarsUtil.shopPages.add(pagePotions);
		BedwarsUtil.shopPages.add(pageSpecial);
		BedwarsUtil.shopPages.add(pageExtra);

		// d1, d2 and d3 hold what DropType.fromName returns for the bronze, iron and gold spawner
		// keys. Every ShopPrice below uses one of these three. The lookups run once, after the
		// pages exist and before any price is built.
		final DropType d1 = DropType.fromName("%Spawner_Bronze%");
		final DropType d2 = DropType.fromName("%Spawner_Iron%");
		final DropType d3 = DropType.fromName("%Spawner_Gold%");

		// Items

		// -------- ## --- BLOCKS --- ## -------- //
		ShopItem item = new ShopItem(pageBlocks, "%Shop_Item_HardenedClay%");

		// The multiplier is stored on the item itself, not on its product or price. Values used in
		// this method are 32, 6, 8, 3, 2 and 1.
		item.setCapsMultiply(32);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.WHITE_TERRACOTTA));

		{
			// The braces give product and price their own scope, so every entry can reuse the same
			// local names without clashing. The ShopItem passed to each constructor is the item
			// that both objects are later added to.
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.WHITE_TERRACOTTA));
			// The product amount and the price amount are independent numbers. Here one unit of d1
			// buys two terracotta, so twenty units of d1 yield forty blocks.
			product.setAmount(2);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			price.setAmount(1);

			// Product and price are added as a pair. Every entry in this method adds exactly one
			// of each, so the two lists on an item always have equal length.
			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		// The item reaches its page only after its product and price are attached. Any reader of
		// the page therefore sees a fully built entry.
		pageBlocks.getItems().add(item);

		// The local item variable is reassigned for each new entry. This is safe only because the
		// previous item was already added to its page, which keeps a reference to it. Moving a
		// page add below a reassignment would lose that item.
		item = new ShopItem(pageBlocks, "%Shop_Item_Endstone%");
		item.setCapsMultiply(6);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.END_STONE));


		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.END_STONE));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			// End stone flips the terracotta ratio: ten d1 buy a single block, so six blocks cost
			// sixty d1.
			price.setAmount(10);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBlocks.getItems().add(item);


		item = new ShopItem(pageBlocks, "%Shop_Item_Chest%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.CHEST));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.CHEST));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			// The chest is the first entry priced in d2 rather than d1. It costs one d2 for one
			// chest.
			price.setSpawner(d2);
			price.setAmount(1);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBlocks.getItems().add(item);


		item = new ShopItem(pageBlocks, "%Shop_Item_Enderchest%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.ENDER_CHEST));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.ENDER_CHEST));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			// The ender chest is the first entry priced in d3, at one unit for one ender chest.
			price.setSpawner(d3);
			price.setAmount(1);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBlocks.getItems().add(item);


		item = new ShopItem(pageBlocks, "%Shop_Item_Ladder%");
		item.setCapsMultiply(3);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.LADDER));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.LADDER));
			// Ladders come six per purchase for one d1, so eighteen ladders cost three d1.
			product.setAmount(6);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			price.setAmount(1);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBlocks.getItems().add(item);


		item = new ShopItem(pageBlocks, "%Shop_Item_Web%");
		item.setCapsMultiply(3);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.COBWEB));

		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.COBWEB));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			// Cobweb shares end stone's rate of ten d1 for one block, but with a multiplier of 3
			// instead of 6.
			price.setAmount(10);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBlocks.getItems().add(item);

		// -------- ## --- FOODS --- ## -------- //

		//Apple
		item = new ShopItem(pageBlocks, "%Shop_Item_Apple%");
		// The foods section starts here. The item still takes pageBlocks in its constructor, but
		// the page it is listed on is chosen by the getItems().add call after its block.
		item.setCapsMultiply(8);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.APPLE));


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.APPLE));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			price.setAmount(1);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		// This add, not the constructor argument, puts the apple on the foods page.
		pageFoods.getItems().add(item);

		//Grilled pork
		item = new ShopItem(pageBlocks, "%Shop_Item_GrilledPork%");
		item.setCapsMultiply(8);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.COOKED_PORKCHOP));


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.COOKED_PORKCHOP));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			// Grilled pork costs four d1 against the apple's one d1, with the same multiplier of
			// 8.
			price.setAmount(4);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageFoods.getItems().add(item);

		//Cake
		item = new ShopItem(pageBlocks, "%Shop_Item_Cake%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.CAKE_ITEM));


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.CAKE_ITEM));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			// Cake costs three d2 per cake. Its icon and product both use the CAKE_ITEM constant.
			price.setAmount(3);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageFoods.getItems().add(item);

		//Golden Apple
		item = new ShopItem(pageBlocks, "%Shop_Item_GoldenApple%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.GOLDEN_APPLE));


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.GOLDEN_APPLE));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			// The golden apple is the only food priced in d3, at two units each.
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageFoods.getItems().add(item);

		// -------- ## --- ARMOR --- ## -------- //

		//Leather helmet
		item = new ShopItem(pageBlocks, "%Shop_Item_LeatherHelmet%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.LEATHER_HELMET));
		// Icon enchantments live in a separate map from the product's. The icon shows Bukkit's
		// protection enchantment at level 1 even though it is built from a plain ItemStack.
		item.getIconEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);


		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.LEATHER_HELMET));
			product.setAmount(1);

			// This second put is what enchants the sold helmet. The icon map above only affects
			// the displayed item, so editing one without the other lets them drift apart.
			product.getEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			// Helmet, leggings and boots each cost five d1, so a full leather set of these three
			// costs fifteen d1. No leather chestplate is listed; chestplates come from the
			// chainmail tiers below.
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageArmor.getItems().add(item);

		//Leather Leggings
		item = new ShopItem(pageBlocks, "%Shop_Item_LeatherLeggings%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.LEATHER_LEGGINGS));
		item.getIconEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);

		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.LEATHER_LEGGINGS));
			product.setAmount(1);

			product.getEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageArmor.getItems().add(item);

		//Leather Boots
		item = new ShopItem(pageBlocks, "%Shop_Item_LeatherBoots%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.LEATHER_BOOTS));
		item.getIconEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);


		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.LEATHER_BOOTS));
			product.setAmount(1);

			product.getEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageArmor.getItems().add(item);

		//Chainmail Chestplate <LVL1>
		item = new ShopItem(pageBlocks, "%Shop_Item_ChainmailChestplateLVL1%");
		item.setCapsMultiply(1);
		// Chainmail tier 1 has no enchantment on either its icon or its product. It costs one d2.
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.CHAINMAIL_CHESTPLATE));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.CHAINMAIL_CHESTPLATE));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(1);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageArmor.getItems().add(item);

		//Chainmail Chestplate <LVL2>
		item = new ShopItem(pageBlocks, "%Shop_Item_ChainmailChestplateLVL2%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.CHAINMAIL_CHESTPLATE));
		// Tier 2 adds protection level 1 to both the icon map and the product map, at three d2.
		item.getIconEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.CHAINMAIL_CHESTPLATE));
			product.setAmount(1);
			product.getEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(3);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageArmor.getItems().add(item);

		//Chainmail Chestplate <LVL3>
		item = new ShopItem(pageBlocks, "%Shop_Item_ChainmailChestplateLVL3%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.CHAINMAIL_CHESTPLATE));
		item.getIconEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);
		// Tier 3 stacks two enchantments, environmental and projectile protection, each at level
		// 1. Both maps receive the same pair.
		item.getIconEnchantments().put(Enchantment.PROTECTION_PROJECTILE, 1);


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.CHAINMAIL_CHESTPLATE));
			product.setAmount(1);
			product.getEnchantments().put(Enchantment.PROTECTION_ENVIRONMENTAL, 1);
			product.getEnchantments().put(Enchantment.PROTECTION_PROJECTILE, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			// The chainmail price rises 1, 3, 7 in d2 across tiers 1 to 3, all with a multiplier
			// of 1.
			price.setAmount(7);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageArmor.getItems().add(item);


		//Magnet Shoes
		item = new ShopItem(pageBlocks, "%Shop_Item_MagnetShoes%");
		item.setCapsMultiply(1);
		// The magnet shoes icon is taken from the ExtraItem that ExtraItemType.MAGNET_SHOES
		// returns, not built from a BedwarsMaterial.
		item.setIcon(ExtraItemType.MAGNET_SHOES.getExtraItem().getItemStack());


		{
			// ShopSpecialProduct carries an ExtraItem in place of an ItemStack. It goes into the
			// same getProducts list as the ShopItemProduct entries, so that list holds both
			// product kinds.
			ShopSpecialProduct product = new ShopSpecialProduct(item);
			product.setExtraItem(ExtraItemType.MAGNET_SHOES.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			// Magnet shoes cost five d3, the priciest armor-page entry in d3 units.
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageArmor.getItems().add(item);

		// -------- ## --- WEAPONS --- ## -------- //

		// ##################
		// ###### Melee #####
		// ##################
	//Knockback Stick
		item = new ShopItem(pageBlocks, "%Shop_Item_KnockbackStick%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.STICK));
		// Knockback level 1 on a stick, costing ten d1, is mirrored on icon and product just like
		// the armor enchantments.
		item.getIconEnchantments().put(Enchantment.KNOCKBACK, 1);


		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.STICK));
			product.setAmount(1);

			product.getEnchantments().put(Enchantment.KNOCKBACK, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			price.setAmount(10);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		// The stick is placed on the sword page, ahead of the three sword tiers.
		pageSword.getItems().add(item);

	//Wooden Sword
		item = new ShopItem(pageBlocks, "%Shop_Item_SwordLVL1%");
		// Unlike the other entries, the wooden sword gets its icon inside the product block rather
		// than right after construction. It is still set before the item is added to its page.
		item.setCapsMultiply(1);

		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.WOODEN_SWORD));
			product.setAmount(1);

			item.setIcon(ItemStackFactory.create(BedwarsMaterial.WOODEN_SWORD));

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			// Sword prices run two d2, then five d2, then two d3. The top tier switches currency
			// instead of raising the d2 count.
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSword.getItems().add(item);

	//Sword LVL2
		item = new ShopItem(pageBlocks, "%Shop_Item_SwordLVL2%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.STONE_SWORD));


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.STONE_SWORD));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSword.getItems().add(item);

	//Sword LVL3 // Iron Sword
		item = new ShopItem(pageBlocks, "%Shop_Item_SwordLVL3%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.IRON_SWORD));


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.IRON_SWORD));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSword.getItems().add(item);

		// ##################
		// ####### Bow ######
		// ##################

	//Bow
		item = new ShopItem(pageBlocks, "%Shop_Item_BowLVL1%");
		item.setCapsMultiply(1);
		// Bow tier 1 is an unenchanted bow priced at three d3.
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.BOW));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.BOW));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(3);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBow.getItems().add(item);

		//Power BOW <LVL2>
		item = new ShopItem(pageBlocks, "%Shop_Item_BowLVL2%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.BOW));
		// ARROW_DAMAGE is Bukkit's name for the Power enchantment. Tier 2 uses level 1.
		item.getIconEnchantments().put(Enchantment.ARROW_DAMAGE, 1);

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.BOW));
			product.setAmount(1);
			product.getEnchantments().put(Enchantment.ARROW_DAMAGE, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBow.getItems().add(item);

		//Power BOW <LVL3>
		item = new ShopItem(pageBlocks, "%Shop_Item_BowLVL3%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.BOW));
		// Tier 3 uses level 2 on the same bow material; the enchantment level is all that
		// separates the two bow icons.
		item.getIconEnchantments().put(Enchantment.ARROW_DAMAGE, 2);


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.BOW));
			product.setAmount(1);
			product.getEnchantments().put(Enchantment.ARROW_DAMAGE, 2);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			// Bow prices rise 3, 5, 8 in d3 across the three tiers.
			price.setAmount(8);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBow.getItems().add(item);

		//Arrow
		item = new ShopItem(pageBlocks, "%Shop_Item_Arrow%");
		item.setCapsMultiply(3);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.ARROW));


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.ARROW));
			// Arrows come five per purchase for one d2, so fifteen arrows cost three d2.
			product.setAmount(5);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(1);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageBow.getItems().add(item);

		// ##################
		// ###### Tools #####
		// ##################

	//Pickaxe LVL1 //Wooden Pickaxe
		item = new ShopItem(pageBlocks, "%Shop_Item_PickaxeLVL1%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.WOODEN_PICKAXE));
		// DIG_SPEED is Bukkit's Efficiency enchantment. Pickaxe tiers 1 and 2 both carry level 1
		// and differ only in material.
		item.getIconEnchantments().put(Enchantment.DIG_SPEED, 1);


		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.WOODEN_PICKAXE));
			product.setAmount(1);

			product.getEnchantments().put(Enchantment.DIG_SPEED, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			// At thirty d1, tier 1 is the highest bronze price on the pickaxe page. Tier 2 costs
			// two d2 and tier 3 two d3.
			price.setAmount(30);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pagePickaxe.getItems().add(item);

	//Pickaxe LVL2
		item = new ShopItem(pageBlocks, "%Shop_Item_PickaxeLVL2%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.STONE_PICKAXE));
		item.getIconEnchantments().put(Enchantment.DIG_SPEED, 1);

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.STONE_PICKAXE));
			product.setAmount(1);
			product.getEnchantments().put(Enchantment.DIG_SPEED, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pagePickaxe.getItems().add(item);

	//Pickaxe LVL3
		item = new ShopItem(pageBlocks, "%Shop_Item_PickaxeLVL3%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.GOLDEN_PICKAXE));
		// Tier 3 uses DURABILITY, Bukkit's Unbreaking, in place of DIG_SPEED. The golden pickaxe
		// therefore has no Efficiency from this shop.
		item.getIconEnchantments().put(Enchantment.DURABILITY, 1);

		{
			ShopItemProduct product = new ShopItemProduct(item);

			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.GOLDEN_PICKAXE));
			product.setAmount(1);
			product.getEnchantments().put(Enchantment.DURABILITY, 1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pagePickaxe.getItems().add(item);

		// ##################
		// ##### Potions ####
		// ##################

	//Swiftness Potion
		item = new ShopItem(pageBlocks, "%Shop_Item_PotionSwiftness%");
		item.setCapsMultiply(1);
		// createPotion receives the material, a count of 1, the PotionType, a duration expression
		// and a final 0. Here 60 * 60 evaluates to 3600, and the identical call below builds the
		// sold potion.
		item.setIcon(ItemStackFactory.createPotion(BedwarsMaterial.POTION, 1, PotionType.SPEED, 60 * 60, 0));

	{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.createPotion(BedwarsMaterial.POTION, 1, PotionType.SPEED, 60 * 60, 0));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(4);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pagePotions.getItems().add(item);

	//Regeneration potion
		item = new ShopItem(pageBlocks, "%Shop_Item_PotionRegeneration%");
		item.setCapsMultiply(1);
		// Regeneration passes 60 * 15, which evaluates to 900, a quarter of the swiftness and
		// strength value. It costs four d3.
		item.setIcon(ItemStackFactory.createPotion(BedwarsMaterial.POTION, 1, PotionType.REGEN, 60 * 15, 0));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.createPotion(BedwarsMaterial.POTION, 1, PotionType.REGEN, 60 * 15, 0));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(4);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pagePotions.getItems().add(item);

	//Heal potion
		item = new ShopItem(pageBlocks, "%Shop_Item_PotionHealing%");
		item.setCapsMultiply(1);
		// Instant healing passes 0 as its duration argument. It is priced at five d2.
		item.setIcon(ItemStackFactory.createPotion(BedwarsMaterial.POTION, 1, PotionType.INSTANT_HEAL, 0, 0));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.createPotion(BedwarsMaterial.POTION, 1, PotionType.INSTANT_HEAL, 0, 0));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pagePotions.getItems().add(item);

	//Strength Potion
		item = new ShopItem(pageBlocks, "%Shop_Item_PotionStrength%");
		item.setCapsMultiply(1);
		// Strength uses the same 3600 duration argument as swiftness, but it costs four d3 where
		// swiftness costs four d2.
		item.setIcon(ItemStackFactory.createPotion(BedwarsMaterial.POTION, 1, PotionType.STRENGTH, 60 * 60, 0));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.createPotion(BedwarsMaterial.POTION, 1, PotionType.STRENGTH, 60 * 60, 0));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(4);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pagePotions.getItems().add(item);

		// ##################
		// ##### Special ####
		// ##################

		//Teleporter
		item = new ShopItem(pageBlocks, "%Shop_Item_Teleporter%");
		item.setCapsMultiply(1);
		// Every special-page item takes both its icon and its product from
		// ExtraItemType.getExtraItem. The icon comes from that ExtraItem's getItemStack.
		item.setIcon(ExtraItemType.TELEPORTER.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.TELEPORTER.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(3);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);

		//Mini-Shop
		item = new ShopItem(pageBlocks, "%Shop_Item_Minishop%");
		item.setCapsMultiply(1);
		// The mini-shop is priced at two d2.
		item.setIcon(ExtraItemType.MINI_SHOP.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.MINI_SHOP.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);

		//rescue Platform
		item = new ShopItem(pageBlocks, "%Shop_Item_Rescueplatform%");
		item.setCapsMultiply(1);
		item.setIcon(ExtraItemType.RESCUE_PLATFORM.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.RESCUE_PLATFORM.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			// The rescue platform costs five d3, matching magnet shoes as the highest d3 price
			// among special products.
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);

		//TNT Sheep
		item = new ShopItem(pageBlocks, "%Shop_Item_Tntsheep%");
		item.setCapsMultiply(1);
		item.setIcon(ExtraItemType.TNT_SHEEP.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.TNT_SHEEP.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			// The TNT sheep costs sixty-four d1, the largest single price amount in this method.
			price.setAmount(64);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);


		//Trap
		item = new ShopItem(pageBlocks, "%Shop_Item_Trap%");
		item.setCapsMultiply(1);
		item.setIcon(ExtraItemType.TRAP.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.TRAP.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(1);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);

		//Bridge
		item = new ShopItem(pageBlocks, "%Shop_Item_Bridge%");
		// The bridge is the only special item with a multiplier other than 1, here 2. It costs two
		// d3 per purchase.
		item.setCapsMultiply(2);
		item.setIcon(ExtraItemType.BRIDGE.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.BRIDGE.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);

		//Guard Dog
		item = new ShopItem(pageBlocks, "%Shop_Item_GuardDog%");
		item.setCapsMultiply(1);
		item.setIcon(ExtraItemType.GUARD_DOG.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.GUARD_DOG.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			// The guard dog costs one d3. The tracker below costs two d3.
			price.setSpawner(d3);
			price.setAmount(1);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);

		//Tracker
		item = new ShopItem(pageBlocks, "%Shop_Item_Tracker%");
		item.setCapsMultiply(1);
		item.setIcon(ExtraItemType.TRACKER.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.TRACKER.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);

		//Fireball
		item = new ShopItem(pageBlocks, "%Shop_Item_Fireball%");
		item.setCapsMultiply(1);
		item.setIcon(ExtraItemType.FIREBALL.getExtraItem().getItemStack());

		{
			ShopSpecialProduct product = new ShopSpecialProduct(item);

			product.setExtraItem(ExtraItemType.FIREBALL.getExtraItem());
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			// The fireball costs thirty-two d2, far above the other d2 prices on the special page,
			// which are one or two.
			price.setAmount(32);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageSpecial.getItems().add(item);

		//Extra

		//TNT
		item = new ShopItem(pageBlocks, "%Shop_Item_TNT%");
		item.setCapsMultiply(1);
		// The extra page goes back to plain ShopItemProduct entries built from BedwarsMaterial.
		// TNT is sold as a normal block, priced at ten d2.
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.TNT));


		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.TNT));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d2);
			price.setAmount(10);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageExtra.getItems().add(item);

		//ENDER PEARL
		item = new ShopItem(pageBlocks, "%Shop_Item_Enderpearl%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.ENDER_PEARL));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.ENDER_PEARL));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			// The ender pearl costs five d3 for a single pearl.
			price.setSpawner(d3);
			price.setAmount(5);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageExtra.getItems().add(item);

		//Snowball
		item = new ShopItem(pageBlocks, "%Shop_Item_Snowball%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.SNOWBALL));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.SNOWBALL));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d1);
			// Snowballs cost eight d1 each, with one snowball per purchase.
			price.setAmount(8);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageExtra.getItems().add(item);

		//Fishing rod
		item = new ShopItem(pageBlocks, "%Shop_Item_FishingRod%");
		item.setCapsMultiply(1);
		item.setIcon(ItemStackFactory.create(BedwarsMaterial.FISHING_ROD));

		{
			ShopItemProduct product = new ShopItemProduct(item);
			product.setItemStack(ItemStackFactory.create(BedwarsMaterial.FISHING_ROD));
			product.setAmount(1);

			ShopPrice price = new ShopPrice(item);
			price.setSpawner(d3);
			// The fishing rod closes the extra page at two d3. It is the last item added before
			// the config calls.
			price.setAmount(2);

			item.getProducts().add(product);
			item.getPrices().add(price);
		}

		pageExtra.getItems().add(item);


    // Runs only after all nine pages are filled and every item is attached. ShopConfig.save is
    // called before ShopConfig.load, and neither call appears elsewhere in this method.
    ShopConfig.save();
    // The last call in createDefaultShop. It runs right after save with no other step in between.
    ShopConfig.load();
	}
}
