/*
 * Loads the shop definition from a YAML file into the shared registries, writes those registries
 * back to the same file, and picks the layout a player sees. load() empties the page, item,
 * buy-group, product and material registries. It then migrates a legacy file or creates a default
 * one if needed, and parses layout names, stacked buy groups and every page with its items,
 * products, prices, restriction and buy group. Entries that fail validation are logged under the
 * "Shop" tag and skipped. save() walks the same registries the other way, writing helper comments
 * ahead of each key. getLayoutFor reads the static layout names that load sets, and buy groups are
 * shared by name through getOrCreateBuyGroup.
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
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ShopConfig {

	/**
	 * Layout used until load finds a "layout-name" key; save writes back whatever value is held
	 * here.
	 */
	public static String layoutName = ShopLayoutType.NORMAL.getLayout().getName();
	/**
	 * The value "equally" makes getLayoutFor give Bedrock players the normal layout; any other
	 * value is looked up as its own layout name.
	 */
	public static String bedrockLayoutName = "equally";

	public static void load() {
		// The registries are cleared first so a reload does not keep pages, items, groups or
		// products from an earlier load.
		Registries.shopPages.clear();
		Registries.shopItems.clear();
		Registries.buyGroups.clear();
		Registries.shopProducts.clear();
		Registries.itemsByMaterial.clear();
		Registries.buyGroups.clear();
		
		// If only the legacy file exists, the legacy reader fills the registries and save writes
		// the new format, so the early return skips parsing. If neither file exists, a default
		// file is created and then parsed below like any other.
		if(!DataFiles.shopFile.exists()) {
			if(DataFiles.legacyShopFile.exists()) {
				LegacyShopReader.loadShop();
				save(); // resave in new format
				return;
				
			} else
				DefaultShopConfig.createDefaultShop();
		}
		
		YamlConfiguration config = new YamlConfiguration();
		
		// On a read or parse failure the stack trace is printed and load returns, leaving the
		// registries empty and the layout names unchanged.
		try(Reader reader = Files.newBufferedReader(DataFiles.shopFile.toPath(), StandardCharsets.UTF_8))  {
			config.load(reader);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
		
		// load layout name
		final String layoutName = config.getString("layout-name");
		final String bedrockLayoutName = config.getString("layout-name-bedrock");
		final List<String> stackedBuyGroups = config.getStringList("stacked-buygroups");

		// A missing key leaves the current static value in place, so a reload without these keys
		// keeps the earlier names.
		if(layoutName != null)
			ShopConfig.layoutName = layoutName;

		if(bedrockLayoutName != null)
			ShopConfig.bedrockLayoutName = bedrockLayoutName;

		if(stackedBuyGroups != null){
			// Stacked groups are created before any item refers to them, so a listed name gets a
			// group even if no item ever uses it.
			for(String buyGroup: stackedBuyGroups)
				getOrCreateBuyGroup(buyGroup).setStacked(true);
		}
		
		// load pages
		{
			final ConfigurationSection sectionPages = ConfigUtil.getSubsection(config, "pages");
			
			if(sectionPages != null) {
				for(String key : sectionPages.getKeys(false)) {
					final ConfigurationSection sectionPage = ConfigUtil.getSubsection(sectionPages, key);
					
					// Keys under "pages" that are not sections are skipped silently.
					if(sectionPage == null)
						continue;
					
					final ShopPage2 page = new ShopPage2(key);
					
					// read icon
					{
						final String iconRaw = sectionPage.getString("icon");
						final int forceSlot = sectionPage.getInt("force-slot", -1);
						
						if(iconRaw != null) {
							final ItemStack icon = ItemUtils.parseItem(iconRaw);
							
							if(icon != null) {
								// A parsed item whose getItemMeta() is null, such as air, is
								// refused as a page icon; the page is still kept.
								if(icon.getItemMeta() != null)
									page.setIcon(icon);
								else
									Logger.warn("It's not possible to use the material '" + iconRaw + "'!", "Shop");
							} else
								Logger.warn("The material '" + iconRaw + "' doesn't exists!", "Shop");
						}
						
						// Only positive slots are applied, so 0 and the -1 default both leave the
						// page slot unset.
						if(forceSlot > 0)
							page.setForceSlot(forceSlot);
					}
					
					// read items
					for(ConfigurationSection sectionItem : ConfigUtil.getSectionList(sectionPage, "items")) {
						// get icon
						final String iconRaw = sectionItem.getString("icon", "STONE");
						// A missing "icon" falls back to "STONE"; a parse failure is reported
						// further down, after products are read.
						final ItemStack icon = ItemUtils.parseItem(iconRaw);
						final String restriction = sectionItem.getString("restriction");

						// get name
						final String name = sectionItem.getString("name", "");

						// get & check id
						String id = sectionItem.getString("id");
						boolean isIdGenerated = false;

						// An item without an id gets one generated from its page, name and icon,
						// and is flagged so save leaves it out. Only explicit ids are checked
						// against the registry, so the first item with a given id wins and later
						// ones are skipped.
						if(id == null){
							id = ShopItem2.generateId(page, name, icon);
							isIdGenerated = true;

						} else if(Registries.shopItems.containsKey(id)){
							Logger.warn("Failed to add item \"" + name + "\" as the id \"" + id + "\" is already taken", "Shop");
							continue;
						}

						ShopItem2 item = new ShopItem2(id, isIdGenerated, page, name);

						final ConfigurationSection sectionBuyGroup = sectionItem.getConfigurationSection("buy-group");
						final List<ConfigurationSection> sectionsProducts = ConfigUtil.getSectionList(sectionItem, "products");
						final List<ConfigurationSection> sectionsPrices = ConfigUtil.getSectionList(sectionItem, "prices");
						
						// add products
						{
							for(ConfigurationSection sectionProduct : sectionsProducts) {
								AbstractShopProduct product = null;
								// Each product gets a fresh random UUID, so product identities
								// differ from one load to the next.
								final UUID random = UUID.randomUUID();
								final String typeName = sectionProduct.getString("type", "");
								final ShopProductType type = ShopProductType.getById(typeName);
								
								// The blank check comes first, so a missing type gets its own
								// message even though getById was already called with the empty
								// string.
								if(typeName.trim().isEmpty()){
									Logger.warn("Failed to add a product to item \"" + item.getName() + "\" as the the \"type\" config is missing!", "Shop");
									continue;

								} else if(type == null){
									Logger.warn("Failed to add a product to item \"" + item.getName() + "\" as \"" + typeName + "\" is not a valid type!", "Shop");
									continue;
								}
								
								// Each case either assigns product or uses continue, which moves
								// on to the next product entry in the enclosing loop, not just out
								// of the switch.
								switch(type) {
									case ITEM: {
										final ItemProductImpl itemProduct = new ItemProductImpl(item, random);
										final String rawItem = sectionProduct.getString("material", "");
										
										if(rawItem.trim().isEmpty()){
											Logger.warn("Failed to add a product to item \"" + item.getName() + "\" as the the \"material\" config is missing!", "Shop");
											continue;
										}

										// The material string is parsed into a stack; a null
										// result or a stack without item meta is rejected the same
										// way as for icons.
										final ItemStack itemStack = ItemUtils.parseItem(rawItem);
										
										if(itemStack == null){
											Logger.warn("Failed to add a product; \"" + rawItem + "\" is not a valid material", "Shop");
											continue;

										} else if(itemStack.getItemMeta() == null){
											Logger.warn("Failed to add a product; \"" + rawItem + "\" is not allowed and could crash the plugin", "Shop");
											continue;
										}

										itemProduct.item = itemStack;
										product = itemProduct;
									} break;
									
									case SPECIAL_ITEM: {
										final SpecialItemProduct specialItemProduct = new SpecialItemProduct(item, random);
										final String specialId = sectionProduct.getString("special-id", "");
										
										if(specialId.trim().isEmpty()){
											Logger.warn("Failed to add a product to item \"" + item.getName() + "\" as the the \"special-id\" config is missing!", "Shop");
											continue;
										}

										specialItemProduct.specialItemId = specialId;
										product = specialItemProduct;
									} break;

									case SPAWNER_ITEM: {
										final SpawnerItemProduct spawnerItemProduct = new SpawnerItemProduct(item, random);
										final String spawnerId = sectionProduct.getString("spawner-id", "");
										// The lookup runs before the blank check, but a blank id
										// is still caught first and logged as missing.
										final Optional<? extends DropType> dropType = Registries.dropTypes.find(spawnerId);

										if(spawnerId.trim().isEmpty()){
											Logger.warn("Failed to add a product to item \"" + item.getName() + "\" as the the \"spawner-id\" config is missing!", "Shop");
											continue;
										}

										if(!dropType.isPresent()){
											Logger.warn("Failed to add a product; \"" + spawnerId + "\" is not present within the spawners config file", "Shop");
											continue;
										}

										spawnerItemProduct.dropType = dropType.get();
										product = spawnerItemProduct;
									} break;

									case COMMAND: {
										final CommandProduct commandProduct = new CommandProduct(item, random);
										// Only an absent key is rejected; an empty command string
										// is accepted as given.
										final String command = sectionProduct.getString("command", null);
										
										if(command == null){
											Logger.warn("Failed to add a product to item \"" + item.getName() + "\" as the the \"command\" config is missing!", "Shop");
											continue;
										}

										commandProduct.command = command;
										commandProduct.asConsole = sectionProduct.getBoolean("as-console", false);
										product = commandProduct;
									} break;
								}

								// read other properties
								product.setAmount(sectionProduct.getInt("amount", 1));
								product.setAutoWear(sectionProduct.getBoolean("auto-wear", false));
								product.setUnbreakable(sectionProduct.getBoolean("unbreakable", false));
								product.displayName = sectionProduct.getString("display-name", null);
								
								item.products.add(product);
							}
						}
						
						// add prices
						{
							for(ConfigurationSection sectionPrice : sectionsPrices) {
								Price price = null;
								final String typeName = sectionPrice.getString("type", "");
								// Prices are validated like products: a blank type and an unknown
								// type each log and skip only that price entry.
								final ShopPriceType type = ShopPriceType.getById(typeName);

								if(typeName.trim().isEmpty()){
									Logger.warn("Failed to add a price to item \"" + item.getName() + "\" as the the \"type\" config is missing!", "Shop");
									continue;

								} else if(type == null){
									Logger.warn("Failed to add a price to item \"" + item.getName() + "\" as \"" + typeName + "\" is not a valid type!", "Shop");
									continue;
								}
								
								switch(type) {
									// A SPAWNER_ITEM price becomes a ShopItemPrice holding a drop
									// type looked up in the spawner registry; an ITEM price holds
									// a parsed stack.
									case SPAWNER_ITEM: {
										final ShopItemPrice itemPrice = new ShopItemPrice(item);
										final String spawnerId = sectionPrice.getString("spawner-id", "");
										final Optional<? extends DropType> dropType = Registries.dropTypes.find(spawnerId);

										if(spawnerId.trim().isEmpty()){
											Logger.warn("Failed to add a price to item \"" + item.getName() + "\" as the the \"spawner-id\" config is missing!", "Shop");
											continue;
										}

										if(!dropType.isPresent()){
											Logger.warn("Failed to add a price; \"" + spawnerId + "\" is not present within the spawners config file", "Shop");
											continue;
										}

										itemPrice.dropType = dropType.get();
										price = itemPrice;
									} break;

									case ITEM: {
										final ItemPrice itemPrice = new ItemPrice(item);
										final String rawItem = sectionPrice.getString("material", "");
										
										if(rawItem.trim().isEmpty()){
											Logger.warn("Failed to add a price to item \"" + item.getName() + "\" as the the \"material\" config is missing!", "Shop");
											continue;
										}

										final ItemStack itemStack = ItemUtils.parseItem(rawItem);
										
										if(itemStack == null){
											Logger.warn("Failed to add a price; \"" + rawItem + "\" is not a valid material", "Shop");
											continue;

										} else if(itemStack.getItemMeta() == null){
											Logger.warn("Failed to add a price; \"" + rawItem + "\" is not allowed and could crash the plugin", "Shop");
											continue;
										}

										itemPrice.item = itemStack;
										price = itemPrice;
									} break;
								}

								price.setGeneralAmount(sectionPrice.getInt("amount", 1));
								// amount-perm is kept only when it is an integer; otherwise the
								// override is null, which save reads as the cue to omit the key.
								price.amountOverride = (sectionPrice.isInt("amount-perm") ? sectionPrice.getInt("amount-perm") : null);
								item.prices.add(price);
							}
						}

						// Check if item has products
						{
							// This check runs after prices are parsed, so an item without products
							// is dropped together with its prices. An item with products but no
							// prices is kept.
							if(item.getProducts().isEmpty()){
								Logger.warn("Failed to add the item \"" + item.getName() + "\", as it seems to have no products", "Shop");
								continue;
							}
						}

						// Apply icon
						{
							// An unusable icon is only logged; the item is still added without
							// setIcon being called.
							if(icon != null){
								if(icon.getItemMeta() != null)
									item.setIcon(icon);
								else
									Logger.warn("Failed to set icon \"" + iconRaw + "\"; It's not allowed and could crash the plugin", "Shop");

							} else
								Logger.warn("Invalid icon \"" + iconRaw + "\"! Check the icon of the item \"" + item.getName() + "\"", "Shop");
						}

						// Read other info
						item.setCapsMultiply(sectionItem.getInt("caps-multiply", 1));
						// Any force-slot of 0 or more is stored and anything else becomes null,
						// e.g. "force-slot: 0" gives 0 while a missing key gives null. save writes
						// the key only when it is not null.
						item.setForceSlot(sectionItem.getInt("force-slot", -1) >= 0 ? sectionItem.getInt("force-slot") : null);
						// getBoolean returns false for a missing key, so both flags default to
						// off.
						item.setKeptOnDeath(sectionItem.getBoolean("keep-on-death"));
						item.setOneTimePurchase(sectionItem.getBoolean("one-time-purchase"));
						item.setPermissionId(sectionItem.getString("permission-id", null));

						// A list description is joined with newlines, e.g. ["a", "b"] becomes
						// "a\nb"; save writes the joined string back as one value.
						if(sectionItem.isList("description")){
							item.setConfigDescription(String.join("\n", sectionItem.getStringList("description")));

						} else
							item.setConfigDescription(sectionItem.getString("description"));
						
						// add restriction
						if(restriction != null){
							// The restriction string is handed to LazyConditionParser together
							// with a callback that logs any syntax error for this item.
							item.setRestriction(new LazyConditionParser(restriction, error -> {
								Logger.warn("Failed to add restriction on \"" + item.getName() + "\". " +
														"The condition you entered, \"" + restriction + "\" does not seem to be formatted correctly " +
														"(" + error.getMessage() + "). Please check your syntax!", "Shop");
							}));
						}

						// add buy group
						if(sectionBuyGroup != null){
							// Read buy group
							final String groupName = sectionBuyGroup.getString("name", null);
							final int level = sectionBuyGroup.getInt("level", 0);

							// A group with no name or a non-integer level skips the whole item,
							// not just its group. The level read above with default 0 is used only
							// after isInt confirms the key.
							if(groupName == null){
								Logger.warn("Failed to add a buy-group for \"" + item.getName() + "\", as the \"name\" config is missing", "Shop");
								continue;

							} else if(!sectionBuyGroup.isInt("level")){
								Logger.warn("Failed to add a buy-group for \"" + item.getName() + "\", as the \"level\" config is missing", "Shop");
								continue;
							}

							// Apply buy group
							final BuyGroupImpl buyGroup = getOrCreateBuyGroup(groupName);

							// An empty list is registered for the level if it is new; the item
							// itself is not added to that list here.
							if(!buyGroup.levelItems.containsKey(level))
								buyGroup.levelItems.put(level, new ArrayList<>());

							item.setBuyGroupLevel(level);
							item.setBuyGroup(buyGroup);
						}

						// Apply item to Page
						page.addItem(item);
					}
					
					// Pages are stored under their config key, even when every item on them was
					// skipped.
					Registries.shopPages.store(page.getName(), page);
				}
			}
		}

		// Fix buy groups
		{
			// Each group is refreshed once after every page is read, so it sees all items assigned
			// to it wherever they appear.
			Registries.buyGroups.getValues().forEach(BuyGroupImpl::refresh);
		}
	}
	
	public static void save() {
		// The descriptor keeps comments, blank lines and values in the order they are added, and
		// that order becomes the order of the saved file.
		final YamlConfigurationDescriptor cfgDescriptor = new YamlConfigurationDescriptor();
		
		// add head description
		cfgDescriptor.addComment("Wiki Page: https://docs.example/shop");

		cfgDescriptor.addComment("#### IMPORTANT #### #");
		cfgDescriptor.addComment("Names surrounded with % will be taken from the messages file.");
		cfgDescriptor.addComment("Make sure when creating something new to remove the %!");
		cfgDescriptor.addComment("################### #");
		cfgDescriptor.addEmptyLine();

		// Add layout-name helper text
		cfgDescriptor.addComment("Change the layout of the shop here");
		cfgDescriptor.addComment("The purpose of a layout is to order and display all the pages & items");
		cfgDescriptor.addComment("You are able to choose between:");

		// Adds one help line per registered layout, tagged where it applies, e.g. " - name
		// (Custom, Beta) ".
		for(Registries.RegistryEntry<ShopLayout> _entry: Registries.shopLayouts.getValues()){
			final ShopLayout layout = _entry.get();
			final List<String> tags = new ArrayList<>();

			if(layout.getType() == ShopLayoutType.PLUGIN)
				tags.add("Custom");

			if(layout.isBeta())
				tags.add("Beta");

			if(tags.isEmpty())
				cfgDescriptor.addComment(" - " + layout.getName());
			else
				cfgDescriptor.addComment(" - " + layout.getName() + " (" + String.join(", ", tags.stream().toArray(String[]::new)) + ") ");
		}

		// Add layout-name config
		cfgDescriptor.set("layout-name", layoutName);
		cfgDescriptor.addEmptyLine();

		// Add layout-name-bedrock helper text
		cfgDescriptor.addComment("You may also display players playing Minecraft's Bedrock Edition a different layout");
		cfgDescriptor.addComment("Use \"equally\" to display the same layout as with the \"layout-name\" config");

		// Add layout-name-bedrock config
		cfgDescriptor.set("layout-name-bedrock", bedrockLayoutName);
		cfgDescriptor.addEmptyLine();

		// Add stackBuyGroups helper text
		cfgDescriptor.addComment("Specify here which buygroups should display in single slot Buygroups here will only display one");
		cfgDescriptor.addComment("item at a time. You will need to purchase an item for the next one in line to be visiable");

		// Add stacked config
		cfgDescriptor.set("stacked-buygroups", Registries.buyGroups.getValues().stream().filter(BuyGroupImpl::isStacked).map(BuyGroup::getName).collect(Collectors.toList()));
		cfgDescriptor.addEmptyLine();

		// Add pages helper text
		cfgDescriptor.addComment("Configure the pages, items, products and prices here");

		final ConfigurationSection sectionPages = new MemoryConfiguration();
		
		for(ShopPage2 page : Registries.shopPages.getValues()) {
			final ConfigurationSection sectionPage = new MemoryConfiguration();
			final List<ConfigurationSection> sectionsItem = new ArrayList<>();
			
			// add icon
			sectionPage.set("icon", ItemUtils.toKey(page.getIcon()));
			sectionPage.set("force-slot", page.getForceSlot());
			
			// add items
			for(ShopItem2 item : page.items) {
				final ConfigurationSection sectionItem = new MemoryConfiguration();
				final List<ConfigurationSection> sectionsProduct = new ArrayList<>();
				final List<ConfigurationSection> sectionsPrice = new ArrayList<>();

				// Generated ids are left out so they are generated again on the next load instead
				// of being fixed in the file.
				if(!item.isIdAutogenerated())
					sectionItem.set("id", item.getId());

				// Blank names are left out, which makes load fall back to its "" default.
				if(!item.getName().trim().isEmpty())
					sectionItem.set("name", TextUtil.toLegacy(item.getName()));

				// add icon
				sectionItem.set("icon", ItemUtils.toKey(item.getIcon()));

				// add description
				if(item.getConfigDescription() != null)
					sectionItem.set("description", item.getConfigDescription());
				
				// add caps
				if(item.getCapsMultiply() != 1)
					sectionItem.set("caps-multiply", item.getCapsMultiply());

				// add group
				if(item.getBuyGroupImpl() != null) {
					final ConfigurationSection sectionBuyGroup = new MemoryConfiguration();

					sectionBuyGroup.set("name", item.getBuyGroupImpl().getName());
					sectionBuyGroup.set("level", item.getBuyGroupLevel());
					sectionItem.set("buy-group", sectionBuyGroup);
				}

				// add keep-on-death
				if(item.isKeptOnDeath())
					sectionItem.set("keep-on-death", true);

				// add one-time-purchase
				if(item.isOneTimePurchase())
					sectionItem.set("one-time-purchase", true);

				// Set force slot
				if(item.getForceSlot() != null)
					sectionItem.set("force-slot", item.getForceSlot());
				
				// add products
				for(AbstractShopProduct product : item.products) {
					final ConfigurationSection sectionProduct = new MemoryConfiguration();
					
					sectionProduct.set("type", product.getType().getId());
					
					switch(product.getType()) {
						case ITEM:
							// The stack is cloned before setAmount(1) so the product's own stack
							// is not changed; the real amount is saved separately under "amount".
							final ItemStack itemStack = ((ItemProductImpl) product).item.clone();
							itemStack.setAmount(1);
							
							sectionProduct.set("material", ItemUtils.toKey(itemStack));
							break;
						
						case SPECIAL_ITEM:
							final SpecialItemProduct specialItem = (SpecialItemProduct) product;
							
							sectionProduct.set("special-id", specialItem.specialItemId);
							break;

						case SPAWNER_ITEM:
							final SpawnerItemProduct spawnerItem = (SpawnerItemProduct) product;

							sectionProduct.set("spawner-id", spawnerItem.dropType.getId());
							break;
						
						case COMMAND:
							final CommandProduct command = (CommandProduct) product;
							
							sectionProduct.set("command", command.getCommand());
							sectionProduct.set("as-console", command.isAsConsole());
							break;
					}

					if(product.displayName != null)
						sectionProduct.set("display-name", product.displayName);

					if(product.isAutoWear())
						sectionProduct.set("auto-wear", true);

					if(product.isUnbreakable())
						sectionProduct.set("unbreakable", true);

					// The amount is always written, even when it equals the default of 1.
					sectionProduct.set("amount", product.getAmount());

					sectionsProduct.add(sectionProduct);
				}

				for(Price price: item.prices){
					final ConfigurationSection sectionPrice = new MemoryConfiguration();

					sectionPrice.set("type", price.getType().getId());

					switch(price.getType()){
						case SPAWNER_ITEM:
							final ShopItemPrice itemPrice = (ShopItemPrice) price;

							sectionPrice.set("spawner-id", itemPrice.getDropType().getId());
							break;

						case ITEM:
							// The price stack is cloned and its amount set to 1, as for products;
							// the price amount goes under "amount".
							final ItemStack itemStack = ((ItemPrice) price).item.clone();
							itemStack.setAmount(1);

							sectionPrice.set("material", ItemUtils.toKey(itemStack));
							break;
					}

					sectionPrice.set("amount", price.getGeneralAmount());

					// The override key is written only when load found an integer for it, so an
					// item without one reloads with null.
					if(price.amountOverride != null){
						sectionPrice.set("amount-perm", price.amountOverride);
					}

					sectionsPrice.add(sectionPrice);
				}

				sectionItem.set("products", sectionsProduct);
				sectionItem.set("prices", sectionsPrice);

				cfgDescriptor.addEmptyLine(sectionItem);
				sectionsItem.add(sectionItem);
			}
			
			sectionPage.set("items", sectionsItem);

			cfgDescriptor.addEmptyLine(sectionPage);
			sectionPages.set(page.getName(), sectionPage);
		}
		
		cfgDescriptor.set("pages", sectionPages);

		// Save file
		try(Writer writer = Files.newBufferedWriter(DataFiles.shopFile.toPath(), StandardCharsets.UTF_8)) {
			writer.write(cfgDescriptor.saveToString());
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the configured layout name, swapping in the Bedrock name for Bedrock players unless
	 * that name is "equally" in any letter case. Returns null when no registered layout has the
	 * chosen name.
	 */
	@Nullable
	public static ShopLayout getLayoutFor(Player player){
		String layoutName = ShopConfig.layoutName;

		if(!bedrockLayoutName.equalsIgnoreCase("equally") && Helper.get().isBedrockPlayer(player))
			layoutName = bedrockLayoutName;

		final Optional<Registries.RegistryEntry<ShopLayout>> layoutEntry = Registries.shopLayouts.find(layoutName);

		return (layoutEntry.isPresent() ? layoutEntry.get().get() : null);
	}

	/**
	 * Returns the registered group with this name, or creates and stores one, so every item and
	 * stacked entry naming the same group shares one instance.
	 */
	@SuppressWarnings("deprecation")
	private static BuyGroupImpl getOrCreateBuyGroup(String name){
		final Optional<BuyGroupImpl> buyGroup = Registries.buyGroups.find(name);

		if(buyGroup.isPresent())
			return buyGroup.get();
		else {
			final BuyGroupImpl newBuyGroup = new BuyGroupImpl(name);

			Registries.buyGroups.store(name, newBuyGroup);
			return newBuyGroup;
		}
	}
	
}
