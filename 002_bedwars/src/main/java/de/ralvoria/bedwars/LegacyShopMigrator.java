/*
 * Reads the shop file through ConfigManager and rebuilds the shop registries from it: pages,
 * products, productsByMaterial and buyGroups. All of these are cleared first. Control walks pages,
 * then each page's items, then each item's products and prices. An item is registered only when at
 * least one product survives validation. Its products are then indexed by id and by material, and
 * the item joins its buy group level if it names one. Once all pages are built, every buy group's
 * level lists and level map are wrapped as unmodifiable, and the file is deleted.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@Deprecated
public class LegacyShopMigrator {

	public static void migrate(){
		final ConfigManager cm = new ConfigManager(BedwarsGlobals.shopCm2File, false);
		
		// OVERRIDE ASSETS VALUES
		Registries.pages.clear();
		Registries.buyGroups.clear();
		Registries.products.clear();
		Registries.productsByMaterial.clear();
		Registries.buyGroups.clear();
		
		// LOAD
		if(!cm.exists())
			return;
		
		cm.load();
		
		// layout name
		final String
				oldDesign = cm.getConfigString("design"),
				layoutName = cm.getConfigString("layout-name"),
				layoutNameBedrock = cm.getConfigString("layout-name-bedrock");
		
		// "layout-name" wins over the older "design" key; when neither is set,
		// ShopConfig.layoutName keeps its current value. The bedrock layout name changes only when
		// its own key is present.
		if(layoutName != null)
			ShopConfig.layoutName = layoutName;
		else if(oldDesign != null)
			ShopConfig.layoutName = oldDesign;
		
		if(layoutNameBedrock != null)
			ShopConfig.bedrockLayoutName = layoutNameBedrock;
		
		// pages
		final Tree treePages = cm.getRootTree().getTreeChild("pages");
		
		// Without a "pages" tree, no pages are added and the registries stay empty, but the file
		// is still deleted.
		if(treePages != null){
			for(Tree treePage: treePages.getTreeChilds()){
				// The page is filled in completely and only then registered by name at the end of
				// this loop body, so a page whose items all fail is still registered with no
				// items.
				final ShopPage2 shopPage = new ShopPage2(treePage.getName());
				
				// items
				final Tree treeItems = treePage.getTreeChild("items");
				
				final Config
						iconConfig = treePage.getConfigChild("icon"),
						forceSlotConfig = treePage.getConfigChild("force-slot");
				
				// main icon
				if(iconConfig != null && iconConfig.getValue() != null){
					final ItemStack item = ItemUtils.parseItem(iconConfig.getValue());
					
					if(item != null){
						// A stack without ItemMeta, as Bukkit returns for air, is rejected as an
						// icon.
						if(item.getItemMeta() != null)
							shopPage.setIcon(item);
						else
							Logger.log("It's not possible to use the material '" + iconConfig + "'!", "Shop");
					}else
						Logger.log("The material '" + iconConfig.getValue() + "' doesn't exists!", "Shop");
				}
				
				// force-slot
				if(forceSlotConfig != null && forceSlotConfig.getValue() != null){
					if(NumberUtil.isInt(forceSlotConfig.getValue()))
						shopPage.setForceSlot(Integer.parseInt(forceSlotConfig.getValue()));
					else
						Logger.log("Value of 'force-slot' isn't numeric", "Shop");
				}
				
				// item
				if(treeItems != null){
					for(Tree treeItem: treeItems.getTreeChilds()){
						// The item is bound to its page here, but it is added to the page's list
						// only after all of its checks pass further down.
						final ShopItem2 shopItem = new ShopItem2(shopPage, treeItem.getName());
						
						// products
						final Tree treeProducts = treeItem.getTreeChild("products");
						
						// prices
						final Tree treePrices = treeItem.getTreeChild("prices");
						
						final Config
								iconConfig1 = treeItem.getConfigChild("icon"),
								capsMultiplyConfig = treeItem.getConfigChild("caps-multiply");
						
						// All "icon-enchantment" entries are collected now and applied to the icon
						// after it has been set below.
						final List<Config> enchantList = treeItem.getConfigChilds("icon-enchantment");
						
						final Config
								buyGroupConfig = treeItem.getConfigChild("buy-group"),
								permIdConfig = treeItem.getConfigChild("permission-id"),
								forceSlotConfig1 = treeItem.getConfigChild("force-slot"),
								keepOnDeathConfig = treeItem.getConfigChild("keep-on-death"),
								oneTimePurchaseConfig = treeItem.getConfigChild("one-time-purchase");
						
						if(treeProducts != null){
							for(Tree treeProduct: treeProducts.getTreeChilds()){
								AbstractShopProduct product = null;
								
								// Ids are random, so the same product gets a different id on every
								// run of this migration.
								final UUID id = UUID.randomUUID();
								// The product kind comes from the tree name in lower case, so
								// "Item", "ITEM" and "item" all select the item branch.
								final String type = treeProduct.getName().toLowerCase();
								
								final Config
										amountConfig = treeProduct.getConfigChild("amount"),
										materialConfig = treeProduct.getConfigChild("material");
								
								final List<Config> enchantList1 = treeProduct.getConfigChilds("enchantment");
								
								// The "type" key is read for both special and spawner products:
								// for special products it holds the special item id, and for
								// spawner products it holds the drop type name.
								final Config
										spawnerConfig = treeProduct.getConfigChild("type"),
										autoWearConfig = treeProduct.getConfigChild("auto-wear"),
										unbreakableConfig = treeProduct.getConfigChild("unbreakable"),
										displayNameConfig = treeProduct.getConfigChild("display-name"),
										commandConfig = treeProduct.getConfigChild("command"),
										consoleConfig = treeProduct.getConfigChild("as-console");
								
								// check type
								if(type.equals("item")){ // item
									final ItemShopProductImpl productItem = new ItemShopProductImpl(shopItem, id);
									
									product = productItem;
									
									// material
									if(materialConfig != null && materialConfig.getValue() != null){
										final ItemStack stack = ItemUtils.parseItem(materialConfig.getValue());
										
										if(stack != null){
											if(stack.getItemMeta() != null)
												productItem.item = stack;
											else
												Logger.log("It's not possible to use the material '" + materialConfig.getValue() + "'!", "Shop");
										}else
											Logger.log("The material '" + materialConfig.getValue() + "' doesn't exists!", "Shop");
									}
									
									// A missing or unusable material skips only this product; the
									// rest of the shop item is still processed.
									if(productItem.item == null) {
										Logger.log("Failed to add a item product because the material is missing (" + shopItem.getName() + ")", "Shop");
										continue;
									}
									
									// enchantments
									for(Config enchantConfig: enchantList1){
										if(enchantConfig.getValue() == null)
											continue;
										
										// Expected form is "<enchantment>:<level>"; "sharpness:2"
										// gives level 2, and parts after the second are ignored.
										final String[] split = enchantConfig.getValue().split("\\:");
										
										if(split.length >= 2){
											final Enchantment enchantment = ParseUtil.findEnchantment(split[0]);
											
											if(enchantment != null){
												if(NumberUtil.isInt(split[1])){
													final int level = Integer.valueOf(split[1]);
													// getItemMeta hands out a copy, so the enchanted
													// meta has to be written back with setItemMeta or
													// the enchantment would be lost.
													final ItemMeta meta = productItem.item.getItemMeta();
													
													// Passing true lets the level exceed the
													// enchantment's normal maximum.
													meta.addEnchant(enchantment, level, true);
													productItem.item.setItemMeta(meta);
												}else
													Logger.log("'" + split[1] + "' is not a number!", "Shop");
											}else
												Logger.log("Unknown EnchantmentType '" + split[0] + "'!", "Shop");
										}else
											Logger.log("Incorrect construction at 'enchantment'. (correct: <enchantment type>:<level>)", "Shop");
									}
								}else if(type.equals("special")){ // special
									final SpecialItemShopProductImpl productSpecial = new SpecialItemShopProductImpl(shopItem, id);
									
									product = productSpecial;
									
									// type
									if(spawnerConfig != null && spawnerConfig.getValue() != null)
										productSpecial.specialItemId = spawnerConfig.getValue().replace(" ", "");
									else {
										Logger.log("Failed to add a special product because the type is missing (" + shopItem.getName() + ")", "Shop");
										continue;
									}
								}else if(type.equals("spawner")){ // spawner
									final SpawnerItemShopProductImpl productSpawner = new SpawnerItemShopProductImpl(shopItem, id);
									
									product = productSpawner;
									
									// spawner
									if(spawnerConfig != null && spawnerConfig.getValue() != null){
										// The spawner name must resolve to a registered drop type,
										// otherwise the product is dropped.
										final Optional<DropType> dropTypeOpt = Registries.dropTypes.findDropType(spawnerConfig.getValue());
										
										if(dropTypeOpt.isPresent())
											productSpawner.dropType = dropTypeOpt.get();
										else{
											Logger.log("The spawner '" + spawnerConfig.getValue() + "' doesn't exists! The product won't be added because of that.", "Shop");
											continue;
										}
									}else {
										Logger.log("Failed to add a spawner product because the type is missing (" + shopItem.getName() + ")", "Shop");
										continue;
									}
								}else if(type.equals("command")){ // command
									final CommandShopProductImpl productCommand = new CommandShopProductImpl(shopItem, id);
									
									product = productCommand;
									
									// command
									if(commandConfig != null)
										productCommand.command = commandConfig.getValue();
									else {
										Logger.log("Failed to add a item product because the command is missing", "Shop");
										continue;
									}
									
									// as-console
									if(consoleConfig != null){
										// as-console is changed only for a value NumberUtil
										// accepts as boolean; otherwise it keeps its default and a
										// message is logged.
										if(NumberUtil.isBoolean(consoleConfig.getValue()))
											productCommand.asConsole = Boolean.parseBoolean(consoleConfig.getValue());
										else
											Logger.log("Value of 'as-console' isn't a boolean", "Shop");
									}
								}
								
								// check null
								if(product == null){
									// Reached when the product name is none of item, special,
									// spawner or command.
									Logger.log("There's no product of the type \"" + treeProduct.getName() + "\"!", "Shop");
									continue;
								}
								
								// general
								
								// amount
								if(amountConfig != null){
									// The following settings apply to every product type and are
									// optional; an invalid value is logged but the product is
									// still added.
									if(NumberUtil.isInt(amountConfig.getValue()))
										product.setAmount(Integer.valueOf(amountConfig.getValue()));
									else
										Logger.log("Value of 'amount' isn't numeric", "Shop");
								}
								
								// auto-wear
								if(autoWearConfig != null){
									if(NumberUtil.isBoolean(autoWearConfig.getValue()))
										product.setAutoWear(Boolean.parseBoolean(autoWearConfig.getValue()));
									else
										Logger.log("Value of 'auto-wear' isn't a boolean", "Shop");
								}
								
								// unbreakable
								if(unbreakableConfig != null){
									if(NumberUtil.isBoolean(unbreakableConfig.getValue()))
										product.setUnbreakable(Boolean.parseBoolean(unbreakableConfig.getValue()));
									else
										Logger.log("Value of 'auto-unbreakable' isn't a boolean", "Shop");
								}
								
								// name
								if(displayNameConfig != null)
									product.displayNameKey = displayNameConfig.getValue();
								
								// Products are added in file order; the item checks this list for
								// emptiness later.
								shopItem.products.add(product);
							}
						}
						
						if(treePrices != null){
							for(Tree treePrice: treePrices.getTreeChilds()){
								ShopPriceBase price = null;
								
								final Config
										materialConfig1 = treePrice.getConfigChild("spawner"),
										amountConfig1 = treePrice.getConfigChild("amount"),
										amountPermConfig = treePrice.getConfigChild("amount-perm");
								
								// The "ITEM#" prefix is tested before the drop-type lookup, so
								// "ITEM#DIAMOND" becomes an item price built from "DIAMOND". Any
								// other value must name a drop type.
								if(materialConfig1 != null && materialConfig1.getValue() != null){
									final Optional<DropType> dropTypeOpt = Registries.dropTypes.findDropType(materialConfig1.getValue());
									
									if(materialConfig1.getValue().startsWith("ITEM#")){
										final ItemStack stack = ItemUtils.parseItem(materialConfig1.getValue().replaceFirst("ITEM#", ""));
										
										if(stack != null){
											final ItemShopPriceBase priceItem = new ItemShopPriceBase(shopItem);
											
											price = priceItem;
											priceItem.item = stack;
										}else
											Logger.log("Invalid material " + materialConfig1.getValue(), "Shop");
									}else if(dropTypeOpt.isPresent()){ // spawner
										final SpawnerItemShopPriceImpl priceSpawner = new SpawnerItemShopPriceImpl(shopItem);
										
										price = priceSpawner;
										priceSpawner.dropType = dropTypeOpt.get();
									}else
										Logger.log("Unknown spawner '" + materialConfig1.getValue() + "'!", "Shop");
								}
								
								// A price with no resolvable spawner or item is skipped, and the
								// item keeps its other prices.
								if(price == null) {
									Logger.log("Failed to add a price because the spawner is missing", "Shop");
									continue;
								}
								
								// amount
								if(amountConfig1 != null && amountConfig1.getValue() != null){
									// "amount" goes through setGeneralAmount, while "amount-perm"
									// is stored separately in customAmount.
									if(NumberUtil.isInt(amountConfig1.getValue()))
										price.setGeneralAmount(Integer.valueOf(amountConfig1.getValue()));
									else
										Logger.log("Value of 'amount' isn't numeric", "Shop");
								}
								
								// amount-perm
								if(amountPermConfig != null && amountPermConfig.getValue() != null){
									if(NumberUtil.isInt(amountPermConfig.getValue()))
										price.customAmount = Integer.valueOf(amountPermConfig.getValue());
									else
										Logger.log("Value of 'amount-perm' isn't numeric", "Shop");
								}
								
								shopItem.prices.add(price);
							}
						}
						
						// check empty
						if(shopItem.getProducts().size() == 0) {
							// An item with no products is dropped together with the prices already
							// built for it: it is added to no page, buy group or product index.
							Logger.log("Failed to add a item product because it hasn't any products", "Shop");
							continue;
						}
						
						// general
						
						// icon
						if(iconConfig1 != null && iconConfig1.getValue() != null){
							// A stack without ItemMeta is not used as icon, so the item keeps
							// whatever icon ShopItem2 already holds.
							final ItemStack stack = ItemUtils.parseItem(iconConfig1.getValue());
							
							if(stack != null){
								if(stack.getItemMeta() != null)
									shopItem.setIcon(stack);
								else
									Logger.log("It's not possible to use the material '" + iconConfig + "'!", "Shop");
							}else
								Logger.log("The material '" + iconConfig1.getValue() + "' doesn't exists!", "Shop");
						}
						
						// icon-enchantment
						for(Config enchantConfig: enchantList){
							// Enchantments go onto shopItem.icon after the icon step above, so
							// they land on the icon chosen there; the entry format is the same
							// "<enchantment>:<level>" as for products.
							if(enchantConfig.getValue() == null)
								continue;
							
							final String[] split = enchantConfig.getValue().split("\\:");
							
							if(split.length >= 2){
								final Enchantment enchantment = ParseUtil.findEnchantment(split[0]);
								
								if(enchantment != null){
									if(NumberUtil.isInt(split[1])){
										final int level = Integer.valueOf(split[1]);
										final ItemMeta meta = shopItem.icon.getItemMeta();
										
										meta.addEnchant(enchantment, level, true);
										shopItem.icon.setItemMeta(meta);
									}else
										Logger.log("'" + split[1] + "' is not a number!", "Shop");
								}else
									Logger.log("Unknown EnchantmentType '" + split[0] + "'!", "Shop");
							}else
								Logger.log("Incorrect construction at 'icon-enchantment'. (correct: <enchantment type>:<level>)", "Shop");
						}
						
						// caps-multiply
						if(capsMultiplyConfig != null && capsMultiplyConfig.getValue() != null){
							if(NumberUtil.isInt(capsMultiplyConfig.getValue()))
								shopItem.setCapsMultiply(Integer.valueOf(capsMultiplyConfig.getValue()));
							else
								Logger.log("Value of 'caps-multiply' isn't numeric", "Shop");
						}
						
						// force-slot
						if(forceSlotConfig1 != null && forceSlotConfig1.getValue() != null){
							if(NumberUtil.isInt(forceSlotConfig1.getValue()))
								shopItem.setForceSlot(Integer.parseInt(forceSlotConfig1.getValue()));
							else
								Logger.log("Value of 'force-slot' isn't numeric", "Shop");
						}
						
						// keep-on-death
						if(keepOnDeathConfig != null && keepOnDeathConfig.getValue() != null){
							if(NumberUtil.isBoolean(keepOnDeathConfig.getValue()))
								shopItem.setKeptOnDeath(Boolean.parseBoolean(keepOnDeathConfig.getValue()));
							else
								Logger.log("Value of 'keep-on-death' isn't a boolean", "Shop");
						}
						
						// one-time-purchase
						if(oneTimePurchaseConfig != null && oneTimePurchaseConfig.getValue() != null){
							if(NumberUtil.isBoolean(oneTimePurchaseConfig.getValue()))
								shopItem.setOneTimePurchase(Boolean.parseBoolean(oneTimePurchaseConfig.getValue()));
							else
								Logger.log("Value of 'one-time-purchase' isn't a boolean", "Shop");
						}
						
						// permission-id
						if(permIdConfig != null && permIdConfig.getValue() != null)
							shopItem.setPermissionId(permIdConfig.getValue());
						
						// buy-group
						if(buyGroupConfig != null){
							// Expected form is "<group name> <level>"; "swords 2" puts this item
							// into group "swords" at level 2.
							final String[] split = buyGroupConfig.getValue().split(" ");
							
							if(split.length >= 2){
								if(NumberUtil.isInt(split[1])){
									final String name = split[0];
									final int level = Integer.parseInt(split[1]);
									// Groups are shared by name across all pages and created on
									// first use. A level gets a list on first use, and the item
									// is put into it.
									BuyGroupImpl buyGroup = (BuyGroupImpl) Registries.buyGroups.get(name).orElse(null);
									
									// create group
									if(buyGroup == null)
										Registries.buyGroups.put(name, buyGroup = new BuyGroupImpl(name));
									
									// create level
									if(!buyGroup.levelItems.containsKey(level))
										buyGroup.levelItems.put(level, new ArrayList<>());
									
									buyGroup.levelItems.get(level).add(shopItem);
									
									// The item keeps its level and a reference to the group, so
									// the group holds the item and the item points back to the
									// group.
									shopItem.setBuyGroupLevel(level);
									shopItem.setBuyGroup(buyGroup);
								}else
									Logger.log("'level-of-item' of 'buy-group' isn't numeric", "Shop");
							}else
								Logger.log("Incorrect construction at 'buy-group'. (correct: <group name> <level of item>)", "Shop");
						}
						
						// register
						shopPage.items.add(shopItem);
						
						
						// register index
						for(AbstractShopProduct product: shopItem.products){
							// Each product is indexed by its random id in Registries.products.
							Registries.products.put(product.getId(), product);
							
							// Creates the material's product list on first use, then appends the
							// product, so one product may appear under several materials.
							final Consumer<Material> fAddMaterial = (material) -> {
								Collection<AbstractShopProduct> proList = Registries.productsByMaterial.get(material).orElse(null);
								
								if(proList == null){ // intialize
									proList = new ArrayList<>();
									Registries.productsByMaterial.put(material, proList);
								}
								
								proList.add(product);
							};
							
							// item product
							if (product instanceof ItemShopProductImpl) {
								// Only item products are indexed by material; special, spawner and
								// command products are reachable by id only.
								final Collection<ItemStack> items = ((ItemShopProductImpl) product).getItemStacks();
								
								for (ItemStack stack : items) {
									// add material
									fAddMaterial.accept(stack.getType());
									
									// add variants
									if (VersionAdapter.getServerInfo().getMinorVersion() >= 13) {
										// On servers with minor version 13 or higher, each
										// material also registers every variant of its ItemType,
										// so a product is found under each sibling material as
										// well. Unknown materials fall back to AIR.
										final ItemType type = ItemType.fromMaterialOrDefault(stack.getType(), ItemKind.ITEM, ItemType.AIR);
										
										if(type.getVariant() != null) {
											final ItemType[] variants = ItemType.getTypes(type.getVariant().getType());
											
											for (ItemType variant : variants)
												fAddMaterial.accept(variant.getMaterial());
										}
									}
								}
							}
						}
					}
				}
				
				// The page is stored under its tree name.
				Registries.pages.put(shopPage.getName(), shopPage);
			}
		}
		
		// minimize levelItems List
		for(BuyGroupImpl buyGroup: Registries.buyGroups.values()){
			// This runs only after every page is built, because items are appended to the level
			// lists during the loop. Once wrapped, any later add or put on these lists or maps
			// throws UnsupportedOperationException.
			buyGroup.levelItems.replaceAll((level, products) -> Collections.unmodifiableList(products));
			buyGroup.levelItems = Collections.unmodifiableMap(buyGroup.levelItems);
		}
		
		// Deleting the file makes later calls return at the exists() check.
		cm.getFile().delete();
	}
}
