/*
 * Reads the shop configuration tree into shop pages, items, products, prices and buy groups, and
 * writes that in-memory model back out. load empties the shared registries in BedwarsUtil and
 * GameRegistry, then walks pages, items, products and prices. Any entry that fails to parse is
 * logged and skipped, and each surviving item's products are then registered by id and by
 * material. save rebuilds the whole file from BedwarsUtil.shopPages using the same keys that load
 * reads, so a saved file can be read back by load. Both methods share the one static
 * configManager: load clears its tree when it finishes, and save clears it before writing.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.GameRegistry;
import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.api.ExtraItem;
import de.ralvoria.bedwars.game.DropType;
import de.ralvoria.bedwars.game.shop.BuyGroup;
import de.ralvoria.bedwars.game.shop.ShopCommandProduct;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.game.shop.ShopItemProduct;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopPrice;
import de.ralvoria.bedwars.game.shop.ShopProduct;
import de.ralvoria.bedwars.game.shop.ShopSpawnerProduct;
import de.ralvoria.bedwars.game.shop.ShopSpecialProduct;
import de.ralvoria.bedwars.game.shop.design.ShopDesignData;
import de.ralvoria.bedwars.game.shop.design.ShopDesignType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.EmptyLine;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.Materials;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class ShopConfig {

	/**
	 * Shared by load and save. It holds parsed content only between its load() and clear() calls
	 * inside load, and save rebuilds it from scratch.
	 */
	public static ConfigManager configManager = new ConfigManager(BedwarsUtil.shopFile, false);
	/**
	 * Current shop design, starting as the Normal design. It is replaced only when the file names
	 * a design that getDesignByName resolves, so a missing or unknown name keeps the design set
	 * before.
	 */
	public static ShopDesignData design = ShopDesignType.Normal.getData();

	/**
	 * Rebuilds the shop model from the file. It empties shopPages and the product and buy-group
	 * registries first, so a reload never duplicates entries; nothing should read them mid-load.
	 */
	public static void load(){
		BedwarsUtil.shopPages.clear();
		GameRegistry.products.clear();
		GameRegistry.materialProducts.clear();
		GameRegistry.buyGroups.clear();
		
		// With no file on disk, defaults are created and parsing is skipped, so the registries
		// stay as cleared here unless createDefaults fills them.
		if(!configManager.exists()) {
			ShopConfigDefaults.createDefaults();
			return;
		}
		
		configManager.load();
		
		final String designName = configManager.getConfigString("design");

		if(designName != null) {
			final ShopDesignData design = ShopDesignData.getDesignByName(designName);

			if(design != null)
				ShopConfig.design = design;
		}
		
		Tree pagesTree = configManager.getRootTree().getTreeChild("pages");
		
		if(pagesTree != null) {
			// Each child tree of "pages" becomes one page named after its key.
			for(Tree pageTree : pagesTree.getTreeChilds()) {
				ShopPage2 page = new ShopPage2(pageTree.getName());
				
				Tree itemsTree = pageTree.getTreeChild("items");
				Config iconConfig = pageTree.getConfigChild("icon");
				Config forceSlotConfig = pageTree.getConfigChild("force-slot");
				
				if(iconConfig != null && iconConfig.getValue() != null) {
					ItemStack itemStack = ItemUtil.fromString(iconConfig.getValue());
					
					// A null ItemMeta, as for air, means the stack cannot be decorated, so such a
					// material is rejected as an icon and the page keeps no icon from the file.
					if(itemStack != null) {
						if(itemStack.getItemMeta() != null)
							page.setIcon(itemStack);
						else
							Logger.log("It's not possible to use the material '" + iconConfig + "'!", "Shop");
					}else
						Logger.log("The material '" + iconConfig.getValue() + "' doesn't exists!", "Shop");
				}
				
				// force-slot is parsed only after isInteger accepts it; otherwise it is logged and
				// the page keeps no forced slot.
				if(forceSlotConfig != null && forceSlotConfig.getValue() != null){
					if(BedwarsUtil.isInteger(forceSlotConfig.getValue()))
						page.setForceSlot(Integer.parseInt(forceSlotConfig.getValue()));
					else
						Logger.log("Value of 'force-slot' isn't numeric", "Shop");
				}
				
				if(itemsTree != null) {
					// Each child of "items" is one shop item. It is attached to the page only at
					// the end, after it has shown it has at least one product.
					for(Tree tree : itemsTree.getTreeChilds()) {
						ShopItem item = new ShopItem(page, tree.getName());
						
						Tree productsTree = tree.getTreeChild("products");
						Tree pricesTree = tree.getTreeChild("prices");
						
						Config itemIconConfig = tree.getConfigChild("icon");
						Config itemCapsConfig = tree.getConfigChild("caps-multiply");
						// getConfigChilds returns every entry with this key, so an item may list
						// several icon-enchantment lines.
						List<Config> itemIconEnchantmentsList = tree.getConfigChilds("icon-enchantment");
						Config itemGroupConfig = tree.getConfigChild("buy-group");
						Config itemForceSlotConfig = tree.getConfigChild("force-slot");
						Config itemKeepOnDeathConfig = tree.getConfigChild("keep-on-death");
						Config itemOneTimePurchaseConfig = tree.getConfigChild("one-time-purchase");

						if(productsTree != null){
							for(Tree productTree : productsTree.getTreeChilds()) {
								// The product tree's key picks the product kind, and newInstance
								// yields null for an unknown key, which is handled below. Each
								// product gets a fresh random UUID on every load, so its ids
								// differ from one reload to the next.
								final ShopProduct product = ShopProduct.newInstance(productTree.getName(), item, UUID.randomUUID());

								Config amountConfig = productTree.getConfigChild("amount");
								Config materialConfig = productTree.getConfigChild("material");
								List<Config> enchantmentsList = productTree.getConfigChilds("enchantment");
								Config typeConfig = productTree.getConfigChild("type");
								Config autoWearConfig = productTree.getConfigChild("auto-wear");
								Config unbreakableConfig = productTree.getConfigChild("unbreakable");
								Config displayNameConfig = productTree.getConfigChild("display-name");
								Config commandConfig = productTree.getConfigChild("command");
								Config asConsoleConfig = productTree.getConfigChild("as-console");

								if(product == null){
									Logger.log("There's no product of the type \""+productTree.getName()+"\"!", "Shop");
									continue;
								}

								// Each product kind checks its own keys. A failed required key
								// uses continue, which drops only this product and keeps the item
								// and its other products.
								if(product instanceof ShopItemProduct) {
									final ShopItemProduct itemProduct = (ShopItemProduct) product;

									if(materialConfig != null && materialConfig.getValue() != null){
										ItemStack itemStack = ItemUtil.fromString(materialConfig.getValue());
										
										if(itemStack != null) {
											if(itemStack.getItemMeta() != null)
												itemProduct.setItemStack(itemStack);
											else
												Logger.log("It's not possible to use the material '" + materialConfig.getValue() + "'!", "Shop");
										}else
											Logger.log("The material '"+materialConfig.getValue()+"' doesn't exists!", "Shop");
									}
									
									for(Config enchantmentConfig : enchantmentsList) {
										if(enchantmentConfig.getValue() != null){
											// Enchantment entries use "<type>:<level>". For
											// example "NAME:2" splits into ["NAME", "2"] and maps
											// the resolved enchantment to level 2; any parts after
											// the second colon are ignored.
											String[] split = enchantmentConfig.getValue().split("\\:");
											
											if(split.length >= 2) {
												Enchantment enchantment = EntityUtil.getEnchantment(split[0]);
												
												if(enchantment != null) {
													if(BedwarsUtil.isInteger(split[1])) {
														int level = Integer.valueOf(split[1]);
														
														// Naming the same enchantment twice keeps the last
														// level, because the enchantment is the map key.
														itemProduct.getEnchantments().put(enchantment, level);
													}else
														Logger.log("'" + split[1] + "' is not a number!", "Shop");
												}else
													Logger.log("Unknown EnchantmentType '" + split[0] + "'!", "Shop");
											}else
												Logger.log("Incorrect construction at 'enchantment'. (correct: <enchantment type>:<level>)", "Shop");
										}
										
									}
									
									// A product kind that needs an item stack, but has none
									// because material was absent or rejected above, is dropped
									// here.
									if(product.getItemStack() == null && product.hasItemStack()) {
										Logger.log("Failed to add a item product because the material is missing ("+item.getName()+")", "Shop");
										continue;
									}
								}else if(product instanceof ShopSpecialProduct) {
									final ShopSpecialProduct special = (ShopSpecialProduct) product;

									// Special products need a "type" that names an extra item. If
									// the type is missing, or the name does not resolve, the
									// product is skipped.
									if(typeConfig == null || typeConfig.getValue() == null) {
										Logger.log("Failed to add a special product because the type is missing ("+item.getName()+")", "Shop");
										continue;
									}

									ExtraItem extraItem = BedwarsUtil.getExtraItemByName(typeConfig.getValue());

									if(extraItem == null){
										Logger.log("The special type '"+typeConfig.getValue()+"'"+" doesn't exists! The product won't be added because of that.", "Shop");
										continue;
									}

									special.setExtraItem(extraItem);
								}else if(product instanceof ShopSpawnerProduct){
									final ShopSpawnerProduct spawner = (ShopSpawnerProduct) product;

									// Spawner products reuse the "type" key, here resolved as a
									// DropType name.
									if(typeConfig == null || typeConfig.getValue() == null) {
										Logger.log("Failed to add a spawner product because the type is missing ("+item.getName()+")", "Shop");
										continue;
									}

									DropType dropType = DropType.getByName(typeConfig.getValue());

									if(dropType == null) {
										Logger.log("The itemspawner '"+typeConfig.getValue()+"'"+" doesn't exists! The product won't be added because of that.", "Shop");
										continue;
									}

									spawner.setSpawner(dropType);
								}else if(product instanceof ShopCommandProduct){
									final ShopCommandProduct command = (ShopCommandProduct) product;

									// The command key must be present; its value is passed on as
									// written.
									if(commandConfig == null) {
										Logger.log("Failed to add a item product because the command is missing", "Shop");
										continue;
									}

									command.setCommand(commandConfig.getValue());

									// as-console is optional. An invalid value is logged and the
									// product is still kept.
									if(asConsoleConfig != null){
										if(BedwarsUtil.isBoolean(asConsoleConfig.getValue())) {
											boolean b = Boolean.parseBoolean(asConsoleConfig.getValue());

											command.setAsConsole(b);
										}else
											Logger.log("Value of 'as-console' isn't a boolean", "Shop");
									}
								}
								
								// amount is applied only to a product that has an item stack at
								// this point. For any other product it is logged and ignored, and
								// the product is kept.
								if(amountConfig != null){
									if(BedwarsUtil.isInteger(amountConfig.getValue())) {
										if(product.getItemStack() != null) {
											int amount = Integer.valueOf(amountConfig.getValue());
											
											product.setAmount(amount);
										}else
											Logger.log("Failed to set amount because the config 'material' isn't defined", "Shop");
									}else
										Logger.log("Value of 'amount' isn't numeric", "Shop");
								}
								
								// Boolean keys go through isBoolean first, so a typo is reported
								// rather than silently read as false by parseBoolean.
								if(autoWearConfig != null){
									if(BedwarsUtil.isBoolean(autoWearConfig.getValue())) {
										boolean b = Boolean.parseBoolean(autoWearConfig.getValue());
										
										product.setAutoWear(b);
									}else
										Logger.log("Value of 'auto-wear' isn't a boolean", "Shop");
								}

								if(unbreakableConfig != null){
									if(BedwarsUtil.isBoolean(unbreakableConfig.getValue())) {
										boolean b = Boolean.parseBoolean(unbreakableConfig.getValue());

										product.setUnbreakable(b);
									}else
										Logger.log("Value of 'auto-unbreakable' isn't a boolean", "Shop");
								}

								// display-name is stored as written, with no check.
								if(displayNameConfig != null)
									product.setConfigDisplayName(displayNameConfig.getValue());

								// The item's icon-enchantment entries are parsed inside the
								// product loop, so they run once for each product that gets this
								// far. Repeated puts of the same enchantment overwrite each other,
								// leaving the map the same. If every product is skipped before
								// this point, the icon enchantments are never read.
								for(Config enchantmentConfig : itemIconEnchantmentsList) {
									if(enchantmentConfig.getValue() != null){
										String[] split = enchantmentConfig.getValue().split("\\:");
										
										if(split.length >= 2) {
											Enchantment enchantment = EntityUtil.getEnchantment(split[0]);
											
											if(enchantment != null) {
												if(BedwarsUtil.isInteger(split[1])) {
													int level = Integer.valueOf(split[1]);
													
													item.getIconEnchantments().put(enchantment, level);
												}else
													Logger.log("'" + split[1] + "' is not a number!", "Shop");
											}else
												Logger.log("Unknown EnchantmentType '" + split[0] + "'!", "Shop");
										}else
											Logger.log("Incorrect construction at 'icon-enchantment'. (correct: <enchantment type>:<level>)", "Shop");
									}
								}
								
								// Only products that passed every required check reach this add.
								item.getProducts().add(product);
							}
						}
						
						if(pricesTree != null){
							// Each child of "prices" is one price. Its key is never used, which is
							// why save writes price entries with empty names.
							for(Tree priceTree : pricesTree.getTreeChilds()) {
								ShopPrice price = new ShopPrice(item);
								
								Config spawnerConfig = priceTree.getConfigChild("spawner");
								Config amountConfig = priceTree.getConfigChild("amount");
								Config amountPermConfig = priceTree.getConfigChild("amount-perm");

								// The DropType lookup by name runs first; an "ITEM#" prefix then
								// replaces it with a currency based on an item.
								if(spawnerConfig != null && spawnerConfig.getValue() != null) {
									DropType spawner = DropType.getByName(spawnerConfig.getValue());
									
									// an item used directly as the currency
									if(spawnerConfig.getValue().startsWith("ITEM#")) {
										// For "ITEM#<item>", the first prefix is stripped and the
										// rest parsed as an item. A new DropType is then made with
										// id "ITEM#" plus the stack's hashCode, and save
										// recognises that id prefix and writes the item back
										// instead of the id.
										ItemStack itemStack = ItemUtil.fromString(spawnerConfig.getValue().replaceFirst("ITEM#", ""));
										
										if(itemStack != null) {
											spawner = new DropType("ITEM#" + itemStack.hashCode(), itemStack, Materials.getMaterialInfo(itemStack.getType()));
										}else
											Logger.log("Invalid material " + spawnerConfig.getValue(), "Shop");
									}
									
									// If no currency was produced, the price keeps no spawner and
									// is dropped below.
									if(spawner != null) {
										price.setSpawner(spawner);
									}else{
										Logger.log("Unknown spawner '"+spawnerConfig.getValue()+"'!", "Shop");
									}
								}
								
								if(amountConfig != null && amountConfig.getValue() != null){
									if(BedwarsUtil.isInteger(amountConfig.getValue())) {
										int amount = Integer.valueOf(amountConfig.getValue());
										
										price.setAmount(amount);
									}else
										Logger.log("Value of 'amount' isn't numeric", "Shop");
								}
								
								// amount-perm is optional, and save writes it only when it is
								// non-null.
								if(amountPermConfig != null && amountPermConfig.getValue() != null){
									if(BedwarsUtil.isInteger(amountPermConfig.getValue())) {
										int amountPerm = Integer.valueOf(amountPermConfig.getValue());
										
										price.setAmountPerm(amountPerm);
									}else
										Logger.log("Value of 'amount-perm' isn't numeric", "Shop");
								}
								
								// A price is kept only when it has a currency; a missing amount
								// does not block it.
								if(price.getSpawner() == null){
									Logger.log("Failed to add a price because the spawner is missing", "Shop");
									continue;
								}
								
								item.getPrices().add(price);
							}
						}
						
						// Items are checked after their products and prices are parsed. An item
						// with no surviving products is dropped whole, so its later settings,
						// buy-group entry and registrations never happen; prices are not required.
						if(item.getProducts().size() == 0){
							Logger.log("Failed to add a item product because it hasn't any products", "Shop");
							continue;
						}
						
						if(itemIconConfig != null) {
							if(itemIconConfig.getValue() != null) {
								ItemStack itemStack = ItemUtil.fromString(itemIconConfig.getValue());
								
								if(itemStack != null) {
									if(itemStack.getItemMeta() != null)
										item.setIcon(itemStack);
									else
										Logger.log("It's not possible to use the material '" + itemIconConfig.getValue() + "'!", "Shop");
								}else
									Logger.log("The material '"+itemIconConfig.getValue()+"' doesn't exists!", "Shop");
							}
						}

						// The remaining item settings are optional. Each invalid value is logged
						// and ignored, and the item is still kept.
						if(itemCapsConfig != null) {
							if(itemCapsConfig.getValue() != null) {
								if(BedwarsUtil.isInteger(itemCapsConfig.getValue())) {
									item.setCapsMultiply(Integer.valueOf(itemCapsConfig.getValue()));
								}else
									Logger.log("Value of 'caps-multiply' isn't numeric", "Shop");
							}
						}
						
						if(itemForceSlotConfig != null) {
							if(itemForceSlotConfig.getValue() != null){
								if(BedwarsUtil.isInteger(itemForceSlotConfig.getValue())) {
									item.setForceSlot(Integer.parseInt(itemForceSlotConfig.getValue()));
								}else
									Logger.log("Value of 'force-slot' isn't numeric", "Shop");
							}
						}
						
						if(itemKeepOnDeathConfig != null) {
							if(itemKeepOnDeathConfig.getValue() != null){
								if(BedwarsUtil.isBoolean(itemKeepOnDeathConfig.getValue())) {
									item.setKeepOnDeath(Boolean.parseBoolean(itemKeepOnDeathConfig.getValue()));
								}else
									Logger.log("Value of 'keep-on-death' isn't a boolean", "Shop");
							}
						}
						
						if(itemOneTimePurchaseConfig != null) {
							if(itemOneTimePurchaseConfig.getValue() != null){
								if(BedwarsUtil.isBoolean(itemOneTimePurchaseConfig.getValue())) {
									item.setOneTimePurchase(Boolean.parseBoolean(itemOneTimePurchaseConfig.getValue()));
								}else
									Logger.log("Value of 'one-time-purchase' isn't a boolean", "Shop");
							}
						}
						
						if(itemGroupConfig != null && itemGroupConfig.getValue() != null) {
							// buy-group reads "<name> <level>", split on single spaces. For
							// example "armor 2" puts this item into group "armor" at level 2; any
							// further tokens are ignored.
							String[] split = itemGroupConfig.getValue().split(" ");
							
							if(split.length >= 2) {
								if(BedwarsUtil.isInteger(split[1])) {
									String name = split[0];
									int itemLevel = Integer.parseInt(split[1]);
									// Groups are shared by name across all pages and items. The
									// first item that names a group creates and registers it, and
									// later items join it.
									BuyGroup group = GameRegistry.buyGroups.get(name).orElse(null);
									
									if(group == null) {
										group = new BuyGroup(name);
										GameRegistry.buyGroups.set(name, group);
									}
									
									// The group's items map is keyed by level, so several items
									// may share a level; each level's list is created on first
									// use.
									if(!group.getItems().containsKey(itemLevel))
										group.getItems().put(itemLevel, new ArrayList<>());
									
									group.getItems().get(itemLevel).add(item);
									
									item.setBuyGroup(group);
									item.setBuyGroupLevel(itemLevel);
								}else
									Logger.log("'level-of-item' of 'buy-group' isn't numeric", "Shop");
							}else
								Logger.log("Incorrect construction at 'buy-group'. (correct: <group name> <level of item>)", "Shop");
						}
						
						// The item joins the page only after all checks above, so the page holds
						// no item without products.
						page.getItems().add(item);

						// Each product of the item is registered by its id. If it has an item
						// stack, it is also registered under its material, so a material can be
						// traced back to the products that yield it.
						for(ShopProduct product : item.getProducts()) {
							GameRegistry.products.set(product.getId(), product);

							// Creates the material's product list on first use and then appends,
							// so one product can be listed under several materials.
							final Consumer<Material> addToMaterialProducts = (material) -> {
								Collection<ShopProduct> products = GameRegistry.materialProducts.get(material).orElse(null);

								if(products == null){
									products = new ArrayList<>();
									GameRegistry.materialProducts.set(material, products);
								}

								products.add(product);
							};

							if(product.hasItemStack()) {
								addToMaterialProducts.accept(product.getItemStack().getType());

								// on 1.13+ the related materials get registered as well
								if(Version.getCurrent().getVersionNumber() >= 13) {
									final BedwarsMaterial bedwarsMaterial = BedwarsMaterial.findByMaterial(product.getItemStack().getType(),
											ItemKind.ITEM, BedwarsMaterial.AIR);

									if(bedwarsMaterial.getData() != null) {
										for(BedwarsMaterial bedwarsItem : (BedwarsMaterial.getVariants(bedwarsMaterial.getData().getType()))) {
											addToMaterialProducts.accept(bedwarsItem.getMaterial());
										}
									}
								}
							}
						}
					}
				}
				
				// The page is added even when every item in it was dropped.
				BedwarsUtil.shopPages.add(page);
			}
		}
		
		// Frees the parsed tree once the model is built; save works from the model, not from this
		// tree.
		configManager.clear();
	}
	
	/**
	 * Writes the current in-memory model over the file. Entries that load dropped are not in the
	 * model, so they are not written back. Because the manager is cleared first, the model must be
	 * complete before this is called.
	 */
	public static void save(){
		configManager.clear();
		
		configManager.addComment("Wiki Page: http://docs.example/index.php/Config_shop");
		configManager.addComment("#### IMPORTANT #### #");
		configManager.addComment("Names surrounded with % will be taken from the messages file.");
		configManager.addComment("Make sure when creating something new to remove the %!");
		configManager.addComment("################### #");
		configManager.addEmptyLine();
		configManager.addComment("Change the design of the shop here");
		configManager.addComment("You are able to choose between:");

		// Writes one comment line per available design. For example, a custom beta design gives "
		// [Custom, Beta] <id> - <name>".
		for(ShopDesignData designData : ShopDesignData.getDesigns()) {
			final List<String> modifiers = new ArrayList<>();
			String comment = " ";

			if(designData.isCustom())
				modifiers.add("Custom");
			if(designData.getType().isBeta())
				modifiers.add("Beta");

			if(modifiers.size() != 0)
				comment += "[" + String.join(", ", modifiers.stream().toArray(String[]::new)) + "] ";

			comment += designData.getId() + " - " + designData.getName();

			configManager.addComment(comment);
		}

		// The design is stored by name, which is what load resolves through getDesignByName.
		configManager.addConfig("design", design.getName());
		configManager.addEmptyLine();
		configManager.addComment("Configurate the pages, items, products and prices here");
		
		// Output order follows the order in which children are added, so each page's icon and
		// force-slot are added before its items tree, which is attached only after all its items
		// are built.
		Tree pagesTree = new Tree("pages", configManager.getRootTree());
		
		for(ShopPage2 page : BedwarsUtil.shopPages) {
			Tree tree = new Tree(page.getName(), pagesTree);
			Tree itemsTree = new Tree("items", tree);
			
			// The icon is always written; force-slot is written only when it is set.
			tree.addChild(new Config("icon", tree, ItemUtil.toKeyString(page.getIcon())));
			if(page.getForceSlot() != null)
				tree.addChild(new Config("force-slot", tree, page.getForceSlot() + ""));
			tree.addChild(new EmptyLine(tree));
			
			for(ShopItem item : page.getItems()) {
				Tree itemTree = new Tree(item.getName(), itemsTree);
				Tree productsTree = new Tree("products", itemTree);
				Tree pricesTree = new Tree("prices", itemTree);

				itemTree.addConfigChild("icon", ItemUtil.toKeyString(item.getIcon()));

				for(Map.Entry<Enchantment, Integer> entry : item.getIconEnchantments().entrySet())
					itemTree.addConfigChild("icon-enchantment", entry.getKey().getName() + ":" + entry.getValue());

				// caps-multiply is written only when it is not 1. keep-on-death and
				// one-time-purchase are written only when true, and force-slot only when non-null.
				if(item.getCapsMultiply() != 1)
					itemTree.addConfigChild("caps-multiply", item.getCapsMultiply() + "");
				
				if(item.getBuyGroup() != null)
					itemTree.addConfigChild("buy-group", item.getBuyGroup().getName() + " " + item.getBuyGroupLevel());
				if(item.isKeepOnDeath())
					itemTree.addConfigChild("keep-on-death", item.isKeepOnDeath() + "");
				if(item.isOneTimePurchase())
					itemTree.addConfigChild("one-time-purchase", item.isOneTimePurchase() + "");
				if(item.getForceSlot() != null)
					itemTree.addConfigChild("force-slot", item.getForceSlot() + "");

				itemTree.addChild(new EmptyLine(itemTree));
				
				for(ShopProduct product : item.getProducts()) {
					// The product key is its identifier, which load passes to newInstance to
					// recreate the same kind.
					Tree productTree = new Tree(product.getIdentifier(), productsTree);

					if(product.getItemStack() != null)
						productTree.addChild(new Config("material", productTree, ItemUtil.toKeyString(product.getItemStack())));

					// amount is written only when it is not 1, and auto-wear and unbreakable only
					// when true.
					if(product.getAmount() != 1)
						productTree.addChild(new Config("amount", productTree, product.getAmount() + ""));

					if(product.isAutoWear())
						productTree.addChild(new Config("auto-wear", productTree, "true"));
					if(product.isUnbreakable())
						productTree.addChild(new Config("unbreakable", productTree, "true"));

					if(product.getConfigDisplayName() != null)
						productTree.addChild(new Config("display-name", productTree, product.getConfigDisplayName()));

					if(product instanceof ShopItemProduct){
						final ShopItemProduct itemProduct = (ShopItemProduct) product;

						for(Map.Entry<Enchantment, Integer> entry : itemProduct.getEnchantments().entrySet())
							productTree.addChild(new Config("enchantment", productTree, entry.getKey().getName() + ":" + entry.getValue()));
					}else if(product instanceof ShopSpecialProduct){
						final ShopSpecialProduct special = (ShopSpecialProduct) product;

						productTree.addChild(new Config("type", productTree, special.getExtraItem().getName()));
					}else if(product instanceof ShopSpawnerProduct){
						final ShopSpawnerProduct spawner = (ShopSpawnerProduct) product;

						productTree.addChild(new Config("type", productTree, spawner.getSpawner().getId()));
					}
					else if(product instanceof ShopCommandProduct) {
						// Command products always write both keys, including as-console when it is
						// false.
						final ShopCommandProduct command = (ShopCommandProduct) product;

						productTree.addChild(new Config("command", productTree, command.getCommand()));
						productTree.addChild(new Config("as-console", productTree, command.isAsConsole() + ""));
					}
					
					productsTree.addChild(productTree);
				}
				
				for(ShopPrice price : item.getPrices()){
					// Price entries get empty names because load ignores price keys.
					Tree priceTree = new Tree("", pricesTree);
					
					// The currency is written by the id of its spawner, and an item used as the
					// currency by "ITEM#" and the item, as the loader reads it.
					if(price.getSpawner() != null) priceTree.addChild(new Config("spawner", priceTree, price.getSpawner().getId().startsWith("ITEM#") ? "ITEM#" + ItemUtil.toKeyString(price.getSpawner().getDropItem()) : price.getSpawner().getId()));
					
					// amount is written for every price, even when it is zero.
					priceTree.addChild(new Config("amount", priceTree, price.getAmount() + ""));

					if(price.getAmountPerm() != null) priceTree.addChild(new Config("amount-perm", priceTree, price.getAmountPerm() + ""));
					
					pricesTree.addChild(priceTree);
				}
				
				itemTree.addChild(productsTree);
				itemTree.addChild(pricesTree);
				
				itemsTree.addChild(itemTree);
				itemsTree.addChild(new EmptyLine(itemsTree));
			}
			
			tree.addChild(new EmptyLine(tree));
			tree.addChild(itemsTree);
			tree.addChild(new EmptyLine(tree));
			
			pagesTree.addChild(tree);
		}
		
		configManager.getRootTree().addChild(pagesTree);
		// Writes the tree just rebuilt; the comments and design list go first because they were
		// added first.
		configManager.save();
	}

}
