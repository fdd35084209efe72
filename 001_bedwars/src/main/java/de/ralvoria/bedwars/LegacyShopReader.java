/*
 * Rebuilds the shop registries from the old shop file. It reads the layout names, then walks
 * pages, their items and each item's products and prices, building ShopPage2, ShopItem2, product
 * and price objects. Invalid entries are logged through Logger and skipped rather than stopping
 * the load. Once all pages are stored, every buy group is refreshed and the old file is deleted.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@Deprecated
public class LegacyShopReader {

	public static void loadShop(){
		final ConfigManager config = new ConfigManager(DataFiles.legacyShopFile, false);

		// Clearing happens before the existence check, so without a legacy file every shop
		// registry ends up empty.
		Registries.shopPages.clear();
		Registries.buyGroups.clear();
		Registries.shopProducts.clear();
		Registries.itemsByMaterial.clear();
		Registries.buyGroups.clear();

		if(!config.exists())
			return;

		config.load();

		// layout-name wins over the older design key; if both are missing, ShopConfig.layoutName
		// keeps its current value.
		final String
			designSetting = config.getConfigString("design"),
			settingLayoutName = config.getConfigString("layout-name"),
			settingLayoutNameBedrock = config.getConfigString("layout-name-bedrock");

		// design
		if(settingLayoutName != null)
			ShopConfig.layoutName = settingLayoutName;
		else if(designSetting != null)
			ShopConfig.layoutName = designSetting;

		if(settingLayoutNameBedrock != null)
			ShopConfig.bedrockLayoutName = settingLayoutNameBedrock;

		// pages
		Tree treePages = config.getRootTree().getTreeChild("pages");

		if(treePages != null){
			// Each child tree of pages becomes one page named after its key.
			for(Tree treePage: treePages.getTreeChilds()){
				ShopPage2 shopPage = new ShopPage2(treePage.getName());

				Tree
					treeItems = treePage.getTreeChild("items");

				Config
					configPageIcon = treePage.getConfigChild("icon"),
					configForceSlot = treePage.getConfigChild("force-slot");

				// get icon
				if(configPageIcon != null && configPageIcon.getValue() != null){
					// A parsed item whose meta is null can't serve as an icon, so only items with
					// meta are accepted.
					ItemStack item = ItemUtils.parseItem(configPageIcon.getValue());

					if(item != null){
						if(item.getItemMeta() != null)
							shopPage.setIcon(item);
						else
							Logger.warn("It's not possible to use the material '" + configPageIcon + "'!", "Shop");
					}else
						Logger.warn("The material '" + configPageIcon.getValue() + "' doesn't exists!", "Shop");
				}

				// get forceslot
				if(configForceSlot != null && configForceSlot.getValue() != null){
					// force-slot is checked with isInt before parseInt, so a malformed value only
					// logs a warning instead of throwing.
					if(NumberFormatter.isInt(configForceSlot.getValue()))
						shopPage.setForceSlot(Integer.parseInt(configForceSlot.getValue()));
					else
						Logger.warn("Value of 'force-slot' isn't numeric", "Shop");
				}

				// items
				if(treeItems != null){
					for(Tree treeItem: treeItems.getTreeChilds()){
						final String itemId = ShopItem2.generateId(shopPage, treeItem.getName(), null);
						ShopItem2 shopItem = new ShopItem2(itemId, true, shopPage, treeItem.getName());

						// item stuff
						Tree
							treeProducts = treeItem.getTreeChild("products"),
							treePrices = treeItem.getTreeChild("prices");

						Config
							configIcon = treeItem.getConfigChild("icon"),
							configCapsMultiply = treeItem.getConfigChild("caps-multiply");

						// icon-enchantment may appear several times, so every entry with that key
						// is collected and applied after the products are read.
						List<Config> configIconEnchs = treeItem.getConfigChilds("icon-enchantment");

						Config
							configBuyGroup = treeItem.getConfigChild("buy-group"),
							configPermissionId = treeItem.getConfigChild("permission-id"),
							configForceSlot1 = treeItem.getConfigChild("force-slot"),
							configKeepOnDeath = treeItem.getConfigChild("keep-on-death"),
							configOneTimePurchase = treeItem.getConfigChild("one-time-purchase");

						// get products
						if(treeProducts != null){
							// The product's own key picks its kind (item, special, spawner or
							// command), compared in lower case. Each product gets a fresh random
							// UUID as its id.
							for(Tree treeProduct: treeProducts.getTreeChilds()){
								AbstractShopProduct product = null;

								UUID id = UUID.randomUUID();

								String
									type = treeProduct.getName().toLowerCase();

								Config
									configAmount = treeProduct.getConfigChild("amount"),
									configMaterial = treeProduct.getConfigChild("material");

								List<Config> configEnchs = treeProduct.getConfigChilds("enchantment");

								Config
									configType = treeProduct.getConfigChild("type"),
									configAutoWear = treeProduct.getConfigChild("auto-wear"),
									configUnbreakable = treeProduct.getConfigChild("unbreakable"),
									configDisplayName = treeProduct.getConfigChild("display-name"),
									configCommand = treeProduct.getConfigChild("command"),
									configAsConsole = treeProduct.getConfigChild("as-console");

								if(type.equals("item")){
									// The product is created before its required values are
									// checked, but a continue on a missing value drops it before
									// it is added to the item.
									ItemProductImpl itemProduct = new ItemProductImpl(shopItem, id);

									product = itemProduct;

									// get material
									if(configMaterial != null && configMaterial.getValue() != null){
										ItemStack item = ItemUtils.parseItem(configMaterial.getValue());

										if(item != null){
											if(item.getItemMeta() != null){
												itemProduct.item = item;
											}else
												Logger.warn("It's not possible to use the material '" + configMaterial.getValue() + "'!", "Shop");
										}else
											Logger.warn("The material '" + configMaterial.getValue() + "' doesn't exists!", "Shop");
									}

									// Without a usable material the product is dropped, and
									// continue also skips the shared amount, flag and display-name
									// settings below.
									if(itemProduct.item == null){
										Logger.warn("Failed to add a item product because the material is missing (" + shopItem.getName() + ")", "Shop");
										continue;
									}

									// get enchantments
									for(Config configEnch: configEnchs){
										if(configEnch.getValue() == null)
											continue;

										// Enchantments are written as name:level, so "sharpness:2"
										// splits into ["sharpness","2"] and parts after the level
										// are ignored. The meta is read, changed and written back
										// because Bukkit's getItemMeta returns a copy.
										String[] split = configEnch.getValue().split("\\:");

										if(split.length >= 2){
											Enchantment ench = BukkitLookup.getEnchantment(split[0]);

											if(ench != null){
												if(NumberFormatter.isInt(split[1])){
													int level = Integer.valueOf(split[1]);

													ItemMeta meta = itemProduct.item.getItemMeta();

													meta.addEnchant(ench, level, true);

													itemProduct.item.setItemMeta(meta);
												}else
													Logger.warn("'" + split[1] + "' is not a number!", "Shop");
											}else
												Logger.warn("Unknown EnchantmentType '" + split[0] + "'!", "Shop");
										}else
											Logger.warn("Incorrect construction at 'enchantment'. (correct: <enchantment type>:<level>)", "Shop");
									}
								}else if(type.equals("special")){
									SpecialItemProduct specialProduct = new SpecialItemProduct(shopItem, id);

									product = specialProduct;

									if(configType != null && configType.getValue() != null){
										// Spaces are removed from the special type, so "my item"
										// becomes "myitem".
										specialProduct.specialItemId = configType.getValue().replace(" ", "");
									}else{
										Logger.warn("Failed to add a special product because the type is missing (" + shopItem.getName() + ")", "Shop");
										continue;
									}
								}else if(type.equals("spawner")){
									SpawnerItemProduct spawnerProduct = new SpawnerItemProduct(shopItem, id);

									product = spawnerProduct;

									// get spawner
									if(configType != null && configType.getValue() != null){
										// A spawner product needs a drop type known to
										// Registries.dropTypes, otherwise it is skipped.
										Optional<? extends DropType> dropType = Registries.dropTypes.find(configType.getValue());

										if(dropType.isPresent())
											spawnerProduct.dropType = dropType.get();
										else{
											Logger.warn("The spawner '" + configType.getValue() + "' doesn't exists! The product won't be added because of that.", "Shop");
											continue;
										}
									}else{
										Logger.warn("Failed to add a spawner product because the type is missing (" + shopItem.getName() + ")", "Shop");
										continue;
									}
								}else if(type.equals("command")){
									CommandProduct commandProduct = new CommandProduct(shopItem, id);

									product = commandProduct;

									// get command
									if(configCommand == null){
										Logger.warn("Failed to add a item product because the command is missing", "Shop");
										continue;
									}

									commandProduct.command = configCommand.getValue();
									if(configAsConsole != null){
										if(NumberFormatter.isBooleanText(configAsConsole.getValue()))
											commandProduct.asConsole = Boolean.parseBoolean(configAsConsole.getValue());
										else
											Logger.warn("Value of 'as-console' isn't a boolean", "Shop");
									}
								}

								// Reached only when the key matched none of the four kinds, since
								// each branch either sets product or continues.
								if(product == null){
									Logger.warn("There's no product of the type \"" + treeProduct.getName() + "\"!", "Shop");
									continue;
								}

								// get amount
								if(configAmount != null){
									if(NumberFormatter.isInt(configAmount.getValue()))
										product.setAmount(Integer.valueOf(configAmount.getValue()));
									else
										Logger.warn("Value of 'amount' isn't numeric", "Shop");
								}

								// auto-wear
								if(configAutoWear != null){
									if(NumberFormatter.isBooleanText(configAutoWear.getValue()))
										product.setAutoWear(Boolean.parseBoolean(configAutoWear.getValue()));
									else
										Logger.warn("Value of 'auto-wear' isn't a boolean", "Shop");
								}

								// unbeakable
								if(configUnbreakable != null){
									if(NumberFormatter.isBooleanText(configUnbreakable.getValue()))
										product.setUnbreakable(Boolean.parseBoolean(configUnbreakable.getValue()));
									else
										Logger.warn("Value of 'auto-unbreakable' isn't a boolean", "Shop");
								}

								// display-name
								if(configDisplayName != null)
									product.displayName = configDisplayName.getValue();

								// adding the product
								shopItem.products.add(product);
							}
						}

						// get prices
						if(treePrices != null){
							// Each price names its currency in spawner. A value starting with
							// "ITEM#" becomes an ItemPrice holding the parsed item; otherwise it
							// must match a registered drop type and becomes a ShopItemPrice.
							for(Tree treePrice: treePrices.getTreeChilds()){
								Price price = null;
								Config
									configSpawner = treePrice.getConfigChild("spawner"),
									configAmount = treePrice.getConfigChild("amount"),
									configAmountPerm = treePrice.getConfigChild("amount-perm");

								// get spawner
								if(configSpawner != null && configSpawner.getValue() != null){
									Optional<? extends DropType> dropType = Registries.dropTypes.find(configSpawner.getValue());

									// The prefix is cut before parsing, so "ITEM#DIAMOND" hands
									// "DIAMOND" to parseItem.
									if(configSpawner.getValue().startsWith("ITEM#")){
										// items are serialized
										ItemStack item = ItemUtils.parseItem(configSpawner.getValue().replaceFirst("ITEM#", ""));

										if(item != null){
											ItemPrice itemPrice = new ItemPrice(shopItem);
											itemPrice.item = item;

											price = itemPrice;
										}else
											Logger.warn("Invalid material " + configSpawner.getValue(), "Shop");

									}else if(dropType.isPresent()){
										ShopItemPrice itemPrice = new ShopItemPrice(shopItem);
										itemPrice.dropType = dropType.get();

										price = itemPrice;
									}else
										Logger.warn("Unknown spawner '" + configSpawner.getValue() + "'!", "Shop");
								}

								// A price without a valid currency is dropped, so amount and
								// amount-perm are never applied to a null price.
								if(price == null){
									Logger.warn("Failed to add a price because the spawner is missing", "Shop");
									continue;
								}

								// get amount
								if(configAmount != null && configAmount.getValue() != null){
									if(NumberFormatter.isInt(configAmount.getValue()))
										price.setGeneralAmount(Integer.valueOf(configAmount.getValue()));
									else
										Logger.warn("Value of 'amount' isn't numeric", "Shop");
								}

								// get amount-perm
								if(configAmountPerm != null && configAmountPerm.getValue() != null){
									// amount-perm goes into amountOverride, kept apart from the
									// general amount set just above.
									if(NumberFormatter.isInt(configAmountPerm.getValue()))
										price.amountOverride = (Integer.valueOf(configAmountPerm.getValue()));
									else
										Logger.warn("Value of 'amount-perm' isn't numeric", "Shop");
								}

								// adding price
								shopItem.prices.add(price);
							}
						}

						// items without products are skipped
						if(!shopItem.getProducts().isEmpty()){
							// get icon
							if(configIcon != null && configIcon.getValue() != null){
								ItemStack item = ItemUtils.parseItem(configIcon.getValue());

								if(item != null){
									if(item.getItemMeta() != null)
										shopItem.setIcon(item);
									else
										Logger.warn("It's not possible to use the material '" + configIcon.getValue() + "'!", "Shop");
								}else
									Logger.warn("The material '" + configIcon.getValue() + "' doesn't exists!", "Shop");
							}
						}else{
							// The item is never added to the page here, and none of its products
							// reach the registries, although its prices were already parsed.
							Logger.warn("Failed to add a item product because it hasn't any products", "Shop");
							continue;
						}

						// get icon enchantments
						for(Config configEnch: configIconEnchs){
							// Icon enchantments use the same name:level form and are written to
							// shopItem.icon through a read, change and write back of its meta.
							if(configEnch.getValue() == null)
								continue;

							String[] split = configEnch.getValue().split("\\:");

							if(split.length >= 2){
								Enchantment ench = BukkitLookup.getEnchantment(split[0]);

								if(ench != null){
									if(NumberFormatter.isInt(split[1])){
										int level = Integer.valueOf(split[1]);

										ItemMeta meta = shopItem.icon.getItemMeta();

										meta.addEnchant(ench, level, true);

										shopItem.icon.setItemMeta(meta);
									}else
										Logger.warn("'" + split[1] + "' is not a number!", "Shop");
								}else
									Logger.warn("Unknown EnchantmentType '" + split[0] + "'!", "Shop");
							}else
								Logger.warn("Incorrect construction at 'icon-enchantment'. (correct: <enchantment type>:<level>)", "Shop");
						}

						// get capsmultiply
						if(configCapsMultiply != null && configCapsMultiply.getValue() != null){
							// caps-multiply, force-slot, keep-on-death and one-time-purchase are
							// each optional; an invalid value logs a warning and leaves the item's
							// setting as it was.
							if(NumberFormatter.isInt(configCapsMultiply.getValue()))
								shopItem.setCapsMultiply(Integer.valueOf(configCapsMultiply.getValue()));
							else
								Logger.warn("Value of 'caps-multiply' isn't numeric", "Shop");
						}

						// get forceslot
						if(configForceSlot1 != null && configForceSlot1.getValue() != null){
							if(NumberFormatter.isInt(configForceSlot1.getValue()))
								shopItem.setForceSlot(Integer.parseInt(configForceSlot1.getValue()));
							else
								Logger.warn("Value of 'force-slot' isn't numeric", "Shop");
						}

						// get keep-on-death
						if(configKeepOnDeath != null && configKeepOnDeath.getValue() != null){
							if(NumberFormatter.isBooleanText(configKeepOnDeath.getValue()))
								shopItem.setKeptOnDeath(Boolean.parseBoolean(configKeepOnDeath.getValue()));
							else
								Logger.warn("Value of 'keep-on-death' isn't a boolean", "Shop");
						}

						// get one-time-purchase
						if(configOneTimePurchase != null && configOneTimePurchase.getValue() != null){
							if(NumberFormatter.isBooleanText(configOneTimePurchase.getValue()))
								shopItem.setOneTimePurchase(Boolean.parseBoolean(configOneTimePurchase.getValue()));
							else
								Logger.warn("Value of 'one-time-purchase' isn't a boolean", "Shop");
						}

						// get permission id
						if(configPermissionId != null && configPermissionId.getValue() != null)
							shopItem.setPermissionId(configPermissionId.getValue());

						// get buygroup
						if(configBuyGroup != null && configBuyGroup.getValue() != null){
							// buy-group is "<group> <level>", so "sword 2" yields group "sword" at
							// level 2. The group is created and stored on first use, and an empty
							// list is put in for that level if none exists yet.
							final String[] split = configBuyGroup.getValue().split(" ");

							if(split.length >= 2){
								if(NumberFormatter.isInt(split[1])){
									final String groupName = split[0];
									final int level = Integer.parseInt(split[1]);
									BuyGroupImpl buyGroup = Registries.buyGroups.find(groupName).orElse(null);

									if(buyGroup == null)
										Registries.buyGroups.store(groupName, buyGroup = new BuyGroupImpl(groupName));

									if(!buyGroup.levelItems.containsKey(level))
										buyGroup.levelItems.put(level, new ArrayList<>());

									shopItem.setBuyGroupLevel(level);
									shopItem.setBuyGroup(buyGroup);
								}else
									Logger.warn("'level-of-item' of 'buy-group' isn't numeric", "Shop");
							}else
								Logger.warn("Incorrect construction at 'buy-group'. (correct: <group name> <level of item>)", "Shop");
						}

						// saving
						shopPage.items.add(shopItem);

						// Every kept product is registered by its id. Item products are also
						// indexed by the material of each of their stacks, and f creates that
						// material's list on first use before appending the product.
						for(AbstractShopProduct product: shopItem.products){
							Registries.shopProducts.store(product.getId(), product);

							Consumer<Material> f = (material) -> {
								Collection<AbstractShopProduct> items = Registries.itemsByMaterial.find(material).orElse(null);
								if(items == null)
									Registries.itemsByMaterial.store(material, items = new ArrayList<>());

								items.add(product);
							};

							if(product instanceof ItemProductImpl){
								for(ItemStack item: ((ItemProductImpl) product).getItemStacks()){
									f.accept(item.getType());

									// On 1.13 or newer servers, every material in the same variant
									// group as the stack's material is indexed too, so the product
									// can be found through any of those variants.
									if(ServerVersion.getCurrentHandler().getMinorVersion() >= 13){
										final MaterialMapping mm = MaterialMapping.findByMaterial(item.getType(), ItemKind.ITEM, MaterialMapping.AIR);

										if(mm.getVariant() != null){
											for(MaterialMapping child: mm.getVariant().getGroup().getMappings())
												f.accept(child.getMaterial());
										}
									}
								}
							}
						}
					}
				}

				// A page is stored under its name even when all of its items were skipped.
				Registries.shopPages.store(shopPage.getName(), shopPage);
			}
		}

		// buygroup finish
		Registries.buyGroups.getValues().forEach(BuyGroupImpl::refresh);
		// The old file is removed only after a full pass; the early return above skips this when
		// the file is absent.
		config.getFile().delete();
	}

}
