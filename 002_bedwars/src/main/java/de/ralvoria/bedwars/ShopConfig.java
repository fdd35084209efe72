/*
 * Moves the shop definition between the YAML shop file and the shared Registries maps. `load2`
 * empties the page, buy-group and product registries and creates or migrates a shop file when none
 * exists. It then turns each page, item, product and price section into objects, logging and
 * skipping entries it cannot use, and indexes accepted products by id and by material. `save` does
 * the reverse from `Registries.pages`, the buy groups and the two static layout names. `getLayout`
 * picks a player's layout from those names, which `load2` overwrites from the file.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.BuyGroup;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutType;
import de.ralvoria.bedwars.api.game.shop.price.ShopPriceType;
import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopConfig {
	
	/**
	 * Layout shown to every player unless a separate Bedrock layout applies. It keeps its current
	 * value when the file has no layout-name key.
	 */
	public static String layoutName = ShopLayoutType.NORMAL.getLayout().getName();
	/**
	 * The value "equally", in any letter case, makes Bedrock players use `layoutName` as well; see
	 * `getLayout`.
	 */
	public static String bedrockLayoutName = "equally";
	
	public static void load2(){
		Registries.pages.clear();
		Registries.buyGroups.clear();
		Registries.productsById.clear();
		Registries.productsByMaterial.clear();
		Registries.buyGroups.clear();
		
		// With no shop file, an existing legacy file is migrated, written straight back in the new
		// format, and the method returns without parsing. Otherwise default contents are created
		// and parsing continues below.
		if(!ConfigFiles.shopFile.exists()){
			if(ConfigFiles.shopCm2File.exists()){
				LegacyShopImporter.migrate();
				save();
				return;
			}
			
			DefaultShopCreator.create();
		}
		
		
		final FileConfiguration cfg = new YamlConfiguration();
		
		// If the file cannot be read or parsed, the trace is printed and parsing continues on an
		// empty configuration, which yields no pages.
		try(final Reader r = Files.newBufferedReader(ConfigFiles.shopFile.toPath(), StandardCharsets.UTF_8)){
			cfg.load(r);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// layout name
		final String layoutName2 = cfg.getString("layout-name");
		final String layoutNameBedrock2 = cfg.getString("layout-name-bedrock");
		final List<String> stackedBuyGroups = cfg.getStringList("stacked-buygroups");

		// Absent keys leave the static fields unchanged, so the layout chosen earlier survives a
		// file that omits them.
		if(layoutName2 != null)
			layoutName = layoutName2;
		
		if(layoutNameBedrock2 != null)
			bedrockLayoutName = layoutNameBedrock2;
		
		// Every group listed here is created and registered, even if no item refers to it.
		if(stackedBuyGroups != null){
			for(String s : stackedBuyGroups)
				getOrCreateBuyGroup(s).setStacked(true);
		}
		
		
		// pages
		final ConfigurationSection sectionPages = ConfigFiles.getSubSection(cfg, "pages");
		
		// Each key under pages becomes one page named after that key. Keys whose value is not a
		// section are skipped.
		if(sectionPages != null){
			
			for(String key : sectionPages.getKeys(false)){
				final ConfigurationSection sectionPage = ConfigFiles.getSubSection(sectionPages, key);
				
				if(sectionPage == null)
					continue;
				
				final InternalShopPage page = new InternalShopPage(key);
				
				// icon
				final String iconMat = sectionPage.getString("icon");
				
				// Only values above zero are applied below, so both the default -1 and an explicit
				// 0 leave the page without a forced slot.
				final int forceSlot2 = sectionPage.getInt("force-slot", -1);
				
				if(iconMat != null){
					final ItemStack icon = ItemUtils.deserialize(iconMat);
					
					if(icon != null){
						// Stacks without item meta are refused as icons, and an unknown material
						// gives null. Both cases are only logged and the page's icon is left unset
						// here.
						if(icon.getItemMeta() != null)
							page.setIcon(icon);
						else ConsoleLogger.log("It's not possible to use the material '" + iconMat + "'!", "Shop");
					}else ConsoleLogger.log("The material '" + iconMat + "' doesn't exists!", "Shop");
				}
				
				if(forceSlot2 > 0)
					page.setForceSlot(forceSlot2);
				
				// items
				for(ConfigurationSection sectionItem : ConfigFiles.getSectionList(sectionPage, "items")){
					final ShopItemImpl item = new ShopItemImpl(page, sectionItem.getString("name", ""));
					// icon
					final String iconString = sectionItem.getString("icon", "STONE");
					// Falls back to STONE when no icon is given. An unknown value gives null,
					// which is only logged further down, after the products are checked.
					final ItemStack icon = ItemUtils.deserialize(iconString);
					
					//restriction
					final String restrictionStr = sectionItem.getString("restriction");
					
					// buy group
					final ConfigurationSection buyGroupSection = sectionItem.getConfigurationSection("buy-group");
					
					// products
					final List<ConfigurationSection> productSections = ConfigFiles.getSectionList(sectionItem, "products");
					
					// prices
					final List<ConfigurationSection> priceSections = ConfigFiles.getSectionList(sectionItem, "prices");
					
					for(ConfigurationSection sectionProduct : productSections){
						AbstractShopProduct product = null;
						// A fresh random id is drawn on every load, so product ids differ from one
						// load to the next.
						final UUID productId = UUID.randomUUID();
						final String typeName = sectionProduct.getString("type", "");
						final ShopProductType type = ShopProductType.getById(typeName);
						
						// The empty type is tested before the lookup result, so a missing key and
						// an unknown id get different messages.
						if(typeName.trim().isEmpty()){
							ConsoleLogger.log("Failed to add a product to item \"" + item.getName() + "\" as the the \"type\" config is missing!", "Shop");
							continue;
						
						}else if(type == null){
							ConsoleLogger.log("Failed to add a product to item \"" + item.getName() + "\" as \"" + typeName + "\" is not a valid type!", "Shop");
							continue;
						}
						
						// Each case fills its type-specific field or logs and continues to the
						// next product section, so a product reaches the lines after the switch
						// only when its required key was usable.
						switch(type){
						case ITEM:
							final ItemShopProductImpl itemProduct = new ItemShopProductImpl(item, productId);
							final String matString = sectionProduct.getString("material", "");
							
							if(matString.trim().isEmpty()){
								ConsoleLogger.log("Failed to add a product to item \"" + item.getName() + "\" as the the \"material\" config is missing!", "Shop");
								continue;
							}
							
							final ItemStack mat = ItemUtils.deserialize(matString);
							
							if(mat == null){
								ConsoleLogger.log("Failed to add a product; \"" + matString + "\" is not a valid material", "Shop");
								continue;
							}
							
							// Stacks without item meta are rejected for products just as they are
							// for icons.
							if(mat.getItemMeta() == null){
								ConsoleLogger.log("Failed to add a product; \"" + matString + "\" is not allowed and could crash the plugin", "Shop");
								continue;
							}
							
							itemProduct.item = mat;
							product = itemProduct;
							break;
							
						case SPECIAL_ITEM:
							final SpecialItemShopProductImpl specialProduct = new SpecialItemShopProductImpl(item, productId);
							final String specialidString = sectionProduct.getString("special-id", "");
							
							if(specialidString.trim().isEmpty()){
								ConsoleLogger.log("Failed to add a product to item \"" + item.getName() + "\" as the the \"special-id\" config is missing!", "Shop");
								continue;
							}
							
							specialProduct.specialItemId = specialidString;
							product = specialProduct;
							break;
							
						case SPAWNER_ITEM:
							final SpawnerItemShopProductImpl spawnerProduct = new SpawnerItemShopProductImpl(item, productId);
							final String dropTypeString = sectionProduct.getString("spawner-id", "");
							// The spawner-id is looked up in the drop type registry. An id it does
							// not know is logged and the product skipped.
							final Optional<DropType> dropType = Registries.DropTypeRegistry.get(dropTypeString);
							
							if(dropTypeString.trim().isEmpty()){
								ConsoleLogger.log("Failed to add a product to item \"" + item.getName() + "\" as the the \"spawner-id\" config is missing!", "Shop");
								continue;
							
							}else if(!dropType.isPresent()){
								ConsoleLogger.log("Failed to add a product; \"" + dropTypeString + "\" is not present within the spawners config file", "Shop");
								continue;
							}
							
							spawnerProduct.dropType = dropType.get();
							product = spawnerProduct;
							break;
						case COMMAND:
							final CommandShopProductImpl commandProduct = new CommandShopProductImpl(item, productId);
							// Only a missing key is rejected; a present but empty command string
							// is accepted.
							final String command = sectionProduct.getString("command", null);
							
							if(command == null){
								ConsoleLogger.log("Failed to add a product to item \"" + item.getName() + "\" as the the \"command\" config is missing!", "Shop");
								continue;
							}
							
							commandProduct.command = command;
							commandProduct.asConsole = sectionProduct.getBoolean("as-console", false);
							product = commandProduct;
							break;
						}
						
						// Values shared by all product types: amount defaults to 1, auto-wear and
						// unbreakable to false, and display-name to none.
						product.setAmount(sectionProduct.getInt("amount", 1));
						product.setAutoWear(sectionProduct.getBoolean("auto-wear", false));
						product.setUnbreakable(sectionProduct.getBoolean("unbreakable", false));
						product.displayNameKey = sectionProduct.getString("display-name", null);
						item.products.add(product);
					}
					
					// Prices are parsed the same way as products: empty or unknown types, missing
					// or unknown spawner ids and unusable materials are logged and skipped.
					for(ConfigurationSection sectionPrice : priceSections){
						ShopPriceBase price = null;
						final String typeName = sectionPrice.getString("type", "");
						final ShopPriceType type = ShopPriceType.getById(typeName);
						
						if(typeName.trim().isEmpty()){
							ConsoleLogger.log("Failed to add a price to item \"" + item.getName() + "\" as the the \"type\" config is missing!", "Shop");
							continue;
						
						}else if(type == null){
							ConsoleLogger.log("Failed to add a price to item \"" + item.getName() + "\" as \"" + typeName + "\" is not a valid type!", "Shop");
							continue;
						}

						switch(type){
						case SPAWNER_ITEM:
							final SpawnerItemShopPriceImpl spawnerPrice = new SpawnerItemShopPriceImpl(item);
							final String dropTypeString = sectionPrice.getString("spawner-id", "");
							final Optional<DropType> dropType = Registries.DropTypeRegistry.get(dropTypeString);
							
							if(dropTypeString.trim().isEmpty()){
								ConsoleLogger.log("Failed to add a price to item \"" + item.getName() + "\" as the the \"spawner-id\" config is missing!", "Shop");
								continue;
							
							}else if(!dropType.isPresent()){
								ConsoleLogger.log("Failed to add a price; \"" + dropTypeString + "\" is not present within the spawners config file", "Shop");
								continue;
							}
							
							spawnerPrice.dropType = dropType.get();
							price = spawnerPrice;
							break;
						case ITEM:
							final SpawnerItemShopPriceImpl itemPrice = new SpawnerItemShopPriceImpl(item);
							final String matString = sectionPrice.getString("material", "");
							
							if(matString.trim().isEmpty()){
								ConsoleLogger.log("Failed to add a price to item \"" + item.getName() + "\" as the the \"material\" config is missing!", "Shop");
								continue;
							}
							
							final ItemStack mat = ItemUtils.deserialize(matString);
							
							if(mat == null){
								ConsoleLogger.log("Failed to add a price; \"" + matString + "\" is not a valid material", "Shop");
								continue;
							}
							
							if(mat.getItemMeta() == null){
								ConsoleLogger.log("Failed to add a price; \"" + matString + "\" is not allowed and could crash the plugin", "Shop");
								continue;
							}
							
							itemPrice.item = mat;
							price = itemPrice;
							break;
						}

						price.setGeneralAmount(sectionPrice.getInt("amount", 1));
						// amount-perm is optional and counts only when it is an integer. Anything
						// else leaves `customAmount` null, which `save` then omits.
						price.customAmount = sectionPrice.isInt("amount-perm") ? sectionPrice.getInt("amount-perm") : null;
						
						// add the price to the item
						item.prices.add(price);
					}
					
					// An item needs at least one accepted product. Its prices may all have failed
					// and it is still kept.
					if(item.getProducts().size() == 0){
						ConsoleLogger.log("Failed to add the item \"" + item.getName() + "\", as it seems to have no products", "Shop");
						continue;
					}
					
					// save the icon
					if(icon != null){
						if(icon.getItemMeta() != null)
							item.setIcon(icon);
						else ConsoleLogger.log("Failed to set icon \"" + iconString + "\"; It's not allowed and could crash the plugin", "Shop");
					}else ConsoleLogger.log("Invalid icon \"" + iconString + "\"! Check the icon of the item \"" + item.getName() + "\"", "Shop");

					// values
					item.setCapsMultiply(sectionItem.getInt("caps-multiply", 1));
					// A negative or absent force-slot becomes null, meaning none. Zero and above
					// are kept, unlike the page check, which requires a value above zero.
					item.setForceSlot(sectionItem.getInt("force-slot", -1) < 0 ? null : sectionItem.getInt("force-slot"));
					// Both flags default to false when the key is absent.
					item.setKeptOnDeath(sectionItem.getBoolean("keep-on-death"));
					item.setOneTimePurchase(sectionItem.getBoolean("one-time-purchase"));
					item.setPermissionId(sectionItem.getString("permission-id", null));
					
					// A YAML list is joined with newlines into one description, for example [a, b]
					// becomes "a\nb". A plain string is used as is, and an absent key gives null.
					if(sectionItem.isList("description"))
						item.setConfigDescription(String.join("\n", sectionItem.getStringList("description")));
					else item.setConfigDescription(sectionItem.getString("description"));
					
					// restriction
					if(restrictionStr != null){
						// The lambda is the error callback handed to `RestrictionHolder`. It logs
						// the exception message together with the item name and the raw condition.
						item.addRestriction(new RestrictionHolder(restrictionStr, e -> {
							ConsoleLogger.log("Failed to add restriction on \"" + item.getName() + "\". The condition you entered, \"" + restrictionStr + "\" does not seem to be formatted correctly (" + e.getMessage() + "). Please check your syntax!", "Shop");
						}));
					}
					
					// buy group
					if(buyGroupSection != null){
						final String buyGroupName = buyGroupSection.getString("name", null);
						final int buyGroupLevel = buyGroupSection.getInt("level", 0);
						
						if(buyGroupName == null){
							ConsoleLogger.log("Failed to add a buy-group for \"" + item.getName() + "\", as the \"name\" config is missing", "Shop");
							continue;
						
						}else if(!buyGroupSection.isInt("level")){
							ConsoleLogger.log("Failed to add a buy-group for \"" + item.getName() + "\", as the \"level\" config is missing", "Shop");
							continue;
						}
						
						final BuyGroupImpl buyGroup = getOrCreateBuyGroup(buyGroupName);
						
						// Only makes sure a list exists for this level. The whole map is made
						// unmodifiable at the end of `load2`.
						if(!buyGroup.levelItems.containsKey(buyGroupLevel))
							buyGroup.levelItems.put(buyGroupLevel, new ArrayList<>());
						
						item.setBuyGroupLevel(buyGroupLevel);
						item.setBuyGroup(buyGroup);
					}
					
					// add the item
					page.items.add(item);
					
					// register the products
					for(AbstractShopProduct product : item.products){
						// Registration happens only after all checks above, so products of dropped
						// items never enter the id or material registries.
						Registries.productsById.put(product.getId(), product);
						
						// Appends the product to the list for a material, creating and storing
						// that list the first time the material is seen.
						final Consumer<Material> consumeMat = material -> {
							Collection<AbstractShopProduct> products = Registries.productsByMaterial.get(material).orElse(null);
							
							if(products == null){
								products = new ArrayList<>();
								
								Registries.productsByMaterial.put(material, products);
							}
							
							products.add(product);
						};
						
						// Only item products are indexed by material. Special, spawner and command
						// products are reachable through their id alone.
						if(product instanceof ItemShopProductImpl){
							for(ItemStack itemStack : ((ItemShopProductImpl) product).getItemStacks()){
								consumeMat.accept(itemStack.getType());
								
								// blocks
								if(ItemTags.getServerInfo().getProtocolVersion() >= 13){
									final VersionedMaterial vMat = VersionedMaterial.fromMaterialOrDefault(itemStack.getType(), ItemCategory.ITEM, VersionedMaterial.AIR);
									
									if(vMat.getVariant() != null){
										for(VersionedMaterial vMat2 : vMat.getVariant().getGroup().getTypes())
											consumeMat.accept(vMat2.getMaterial());
									}
								}
							}
						}
					}
				}
				
				// The page is registered even when none of its items were accepted.
				Registries.pages.put(page.getName(), page);
			}
		}
		
		// correct the level items
		for(BuyGroupImpl b : Registries.buyGroups.values()){
			// Each level list is wrapped before the map itself, because the unmodifiable map would
			// reject `replaceAll`. After this, any attempt to add level items or levels throws.
			b.levelItems.replaceAll((k, v) -> Collections.unmodifiableList(v));
			
			b.levelItems = Collections.unmodifiableMap(b.levelItems);
		}
	}
	
	/**
	 * Builds the file from the registries and static fields, not from the old file. Defaults such
	 * as amount are written in full while false flags and unset options are left out, and the
	 * whole file is replaced.
	 */
	public static void save(){
		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();
		
		cfg.addComment("Wiki Page: https://wiki.example/shop");
		cfg.addComment("#### IMPORTANT #### #");
		cfg.addComment("Names surrounded with % will be taken from the messages file.");
		cfg.addComment("Make sure when creating something new to remove the %!");
		cfg.addComment("################### #");
		cfg.addEmptyLine();
		cfg.addComment("Change the layout of the shop here");
		cfg.addComment("The purpose of a layout is to order and display all the pages & items");
		cfg.addComment("You are able to choose between:");
		
		// Lists every registered layout as a comment. For example, a plugin-provided beta layout
		// appears as " - name (Custom, Beta) ".
		for(Registries.Reference<ShopLayout> reference : Registries.layouts.values()){
			final ShopLayout layout = reference.get();
			final List<String> labels = new ArrayList<>();
			
			if(layout.getType() == ShopLayoutType.PLUGIN)
				labels.add("Custom");
			
			if(layout.isBeta())
				labels.add("Beta");
			
			if(labels.size() == 0)
				cfg.addComment(" - " + layout.getName());
			else cfg.addComment(" - " + layout.getName() + " (" + String.join(", ", labels.stream().toArray(String[]::new)) + ") ");
		}
		
		cfg.set("layout-name", layoutName);
		
		cfg.addEmptyLine();
		cfg.addComment("You may also display players playing Minecraft's Bedrock Edition a different layout");
		cfg.addComment("Use \"equally\" to display the same layout as with the \"layout-name\" config");
		cfg.set("layout-name-bedrock", bedrockLayoutName);

		cfg.addEmptyLine();
		cfg.addComment("Specify here which buygroups should display in single slot Buygroups here will only display one");
		cfg.addComment("item at a time. You will need to purchase an item for the next one in line to be visiable");
		// Only groups flagged as stacked are listed, by name.
		cfg.set("stacked-buygroups", Registries.buyGroups.values().stream()
				.filter(BuyGroupImpl::isStacked)
				.map(BuyGroup::getName)
				.collect(Collectors.toList()));

		cfg.addEmptyLine();
		cfg.addComment("Configure the pages, items, products and prices here");
		
		// save the pages
		final ConfigurationSection sectionPages = new MemoryConfiguration();
		
		for(InternalShopPage page : Registries.pages.values()){
			final ConfigurationSection sectionPage = new MemoryConfiguration();
			final List<ConfigurationSection> sectionItems = new ArrayList<>();
			
			// set vals
			sectionPage.set("icon", ItemUtils.serialize(page.getIcon()));
			// The page's force slot is always written, while `load2` applies it only when above
			// zero.
			sectionPage.set("force-slot", page.getForceSlot());
			
			// items
			for(ShopItemImpl item : page.items){
				final ConfigurationSection sectionItem = new MemoryConfiguration();
				final List<ConfigurationSection> sectionProducts = new ArrayList<>();
				final List<ConfigurationSection> sectionPrices = new ArrayList<>();
				
				// Blank names are left out, which reads back as the empty default. Other names
				// have their colour codes turned into ampersand form.
				if(!item.getName().trim().isEmpty())
					sectionItem.set("name", ParseUtil.convertToAmpersandCodes(item.getName()));
				
				sectionItem.set("icon", ItemUtils.serialize(item.getIcon()));
				
				// Whether description is written depends on `getDescription`, but the text written
				// is `getConfigDescription`.
				if(item.getDescription() != null)
					sectionItem.set("description", item.getConfigDescription());
				
				// caps-multiply, keep-on-death and one-time-purchase are written only when they
				// differ from the defaults 1 and false that `load2` uses.
				if(item.getCapsMultiply() != 1)
					sectionItem.set("caps-multiply", item.getCapsMultiply());

				if(item.getInternalBuyGroup() != null){
					final ConfigurationSection buyGroupSection = new MemoryConfiguration();
					
					buyGroupSection.set("name", item.getInternalBuyGroup().getName());
					buyGroupSection.set("level", item.getBuyGroupLevel());
					
					sectionItem.set("buy-group", buyGroupSection);
				}
				
				if(item.isKeptOnDeath())
					sectionItem.set("keep-on-death", true);
				
				if(item.isOneTimePurchase())
					sectionItem.set("one-time-purchase", true);
				
				if(item.getForceSlot() != null)
					sectionItem.set("force-slot", item.getForceSlot());
				
				// save the products
				for(AbstractShopProduct product : item.products){
					final ConfigurationSection sectionProduct = new MemoryConfiguration();
					
					sectionProduct.set("type", product.getType().getId());
					
					switch(product.getType()){
					case ITEM:
						sectionProduct.set("material", ItemUtils.serialize(((ItemShopProductImpl) product).item));
						break;
					case SPECIAL_ITEM:
						sectionProduct.set("special-id", ((SpecialItemShopProductImpl) product).specialItemId);
						break;
					case SPAWNER_ITEM:
						sectionProduct.set("spawner-id", ((SpawnerItemShopProductImpl) product).dropType.getId());
						break;
					case COMMAND:
						sectionProduct.set("command", ((CommandShopProductImpl) product).getCommand());
						sectionProduct.set("as-console", ((CommandShopProductImpl) product).isAsConsole());
						break;
					default:
						break;
					}
					
					if(product.displayNameKey != null)
						sectionProduct.set("display-name", product.displayNameKey);
					
					if(product.isAutoWear())
						sectionProduct.set("auto-wear", true);
					
					if(product.isUnbreakable())
						sectionProduct.set("unbreakable", true);
					
					// amount is always written, even when it equals the default 1.
					sectionProduct.set("amount", product.getAmount());
					
					sectionProducts.add(sectionProduct);
				}
				
				// save the prices
				for(ShopPriceBase price : item.prices){
					final ConfigurationSection sectionPrice = new MemoryConfiguration();
					
					sectionPrice.set("type", price.getType().getId());

					switch(price.getType()){
					case ITEM:
						sectionPrice.set("material", ItemUtils.serialize(((ItemShopPriceBase) price).item));
						
						break;
					case SPAWNER_ITEM:
						sectionPrice.set("spawner-id", ((SpawnerItemShopPriceImpl) price).getDropType().getId());
						
						break;
					default:
						break;
					}

					sectionPrice.set("amount", price.getGeneralAmount());
					
					if(price.customAmount != null)
						sectionPrice.set("amount-perm", price.customAmount);
					
					sectionPrices.add(sectionPrice);
				}
				
				sectionItem.set("products", sectionProducts);
				sectionItem.set("prices", sectionPrices);
				cfg.addEmptyLine(sectionItem);
				
				sectionItems.add(sectionItem);
			}
			
			// field for the items
			sectionPage.set("items", sectionItems);
			cfg.addEmptyLine(sectionPage);
			
			// Pages are keyed by name, and `load2` turns each key back into the page name.
			sectionPages.set(page.getName(), sectionPage);
		}
		
		// add the pages section to the shop file
		cfg.set("pages", sectionPages);
		
		// save file
		try(final Writer w = Files.newBufferedWriter(ConfigFiles.shopFile.toPath(), StandardCharsets.UTF_8)){
			w.write(cfg.saveToString());
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	@Nullable
	public static ShopLayout getLayout(Player player){
		String layoutName = ShopConfig.layoutName;
		
		if(!ShopConfig.bedrockLayoutName.equalsIgnoreCase("equally") && Helper.get().isBedrockPlayer(player)){
			layoutName = ShopConfig.bedrockLayoutName;
		}
		
		final Optional<Registries.Reference<ShopLayout>> layout = Registries.layouts.get(layoutName);
		
		return layout.isPresent() ? layout.get().get() : null;
	}
	
	/**
	 * Returns the registered group for this name, or creates and registers one. This way the
	 * stacked list and every item naming the group share one object.
	 */
	private static BuyGroupImpl getOrCreateBuyGroup(final String name){
		final Optional<BuyGroupImpl> buyGroupOpt = Registries.buyGroups.get(name);
		
		if(buyGroupOpt.isPresent())
			return buyGroupOpt.get();
		
		final BuyGroupImpl buyGroup = new BuyGroupImpl(name);
		
		Registries.buyGroups.put(name, buyGroup);
				
		return buyGroup;
	}
	
}
