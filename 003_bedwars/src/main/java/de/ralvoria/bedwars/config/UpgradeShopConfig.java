/*
 * Builds the upgrade shop catalog in BedwarsUtil.upgrades and sets the shop design from a config
 * file, or seeds a default catalog when the file is absent. load walks each 'level-<n>' tree and
 * its 'upgrade-<id>' subtrees, feeds their settings into an UpgradeBuilder, and adds only upgrades
 * that have an icon, a price type and, when the type needs one, a value. Problems are logged as
 * warnings and the affected setting or upgrade is skipped. save regenerates the whole file from
 * the design, the registered upgrade types and the catalog, so a load on a missing file both seeds
 * defaults and creates the file. Both load paths finish by refreshing the maximum upgrade levels.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.flag.DoubleFlag;
import de.ralvoria.bedwars.flag.IntFlag;
import de.ralvoria.bedwars.game.DropType;
import de.ralvoria.bedwars.game.shop.upgrade.DefaultUpgradeType;
import de.ralvoria.bedwars.game.shop.upgrade.Upgrade;
import de.ralvoria.bedwars.game.shop.upgrade.Upgrade.UpgradeBuilder;
import de.ralvoria.bedwars.game.shop.upgrade.UpgradeEnchantment;
import de.ralvoria.bedwars.game.shop.upgrade.UpgradeEnchantment.UpgradeEnchantmentType;
import de.ralvoria.bedwars.game.shop.upgrade.UpgradeType;
import de.ralvoria.bedwars.game.shop.upgrade.design.UpgradeDesignData;
import de.ralvoria.bedwars.game.shop.upgrade.design.UpgradeDesignType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class UpgradeShopConfig {

	public static ConfigManager manager = new ConfigManager(BedwarsUtil.upgradeShopFile, false);
	/**
	 * Starts as the Normal design. It is replaced only when the file names a design that
	 * getDesignByName resolves, and save writes its name back.
	 */
	public static UpgradeDesignData design = UpgradeDesignType.Normal.getData();
	
	/**
	 * Upgrades are only appended to BedwarsUtil.upgrades; nothing in this method removes entries
	 * already there.
	 */
	@SuppressWarnings("deprecation")
	public static void load(){
		if(manager.exists()){
			manager.load();
			
			// A missing design key or an unresolvable design name keeps the current design.
			String d = manager.getConfigString("design");
			if(d != null){
				UpgradeDesignData data = UpgradeDesignData.getDesignByName(d);
				
				if(data != null)
					design = data;
				
				// else ignore
			}
			
			for(Tree tree: manager.getRootTree().getTreeChilds()){
				// Only root trees whose name starts with 'level-' are parsed; other root trees are
				// ignored. For example, 'level-2' gives llvl '2' and lvl 2, while 'level-x' only
				// logs that the level is not a number.
				if(tree.getName().startsWith("level-")){
					String llvl = tree.getName().replaceFirst("level-", "");
					if(BedwarsUtil.isInteger(llvl)){
						int lvl = Integer.valueOf(llvl);
						
						for(Tree treec: tree.getTreeChilds()){
							// replaceFirst strips only the first 'upgrade-'. A child tree without
							// that prefix is looked up in BedwarsUtil.upgradeTypes by its full
							// name.
							String ltype = treec.getName().replaceFirst("upgrade-", "");
							UpgradeType type = BedwarsUtil.upgradeTypes.get(ltype);
							
							if(type != null){
								// A fresh builder is used for each level and type. Settings not
								// given keep the builder's defaults, and a repeated key overwrites
								// the earlier value, except addenchantment, which accumulates.
								UpgradeBuilder builder = new UpgradeBuilder();
								builder.type = type;
								builder.lvl = lvl;
								
								for(Config config: treec.getChilds()){
									// Only plain key/value entries are read, so nested trees under
									// an upgrade are ignored. Keys are lowercased, so
									// 'Price-Amount' matches, and keys outside the switch are
									// silently skipped.
									if(config.getType() == Config.TYPE_CONFIG){
										String sec = config.getName().toLowerCase();
										String val = config.getValue();
										
										switch(sec){
										case "icon":{
											// An unparsable icon only logs a warning and leaves
											// the icon unset, which later rejects the whole
											// upgrade.
											ItemStack icon = ItemUtil.fromString(val);
											
											if(icon != null)
												builder.icon = icon;
											else{
												Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
														"at level '" + lvl + "': Value of 'price-type' isn't valid a material", "UpgradeShop");
											}
											break;
										}
										// A non-integer amount keeps the builder's default amount;
										// price-amount is not among the required settings checked
										// below.
										case "price-amount":
											if(BedwarsUtil.isInteger(val))
												builder.priceAmount = Integer.valueOf(val);
											else{
												Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
														"at level '" + lvl + "': Value of 'price-amount' isn't a number", "UpgradeShop");
											}
											break;
										case "price-type":
											DropType dt = DropType.ofId(val);
											
											if(dt != null)
												builder.price = dt;
											else{
												Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
														"at level '" + lvl + "': Value of 'price-type' isn't a valid spawner", "UpgradeShop");
											}
											break;
											
										case "value":
											try{
												// setValue turns the text into the type's value. Any
												// exception it throws is caught and logged, leaving
												// the value unset, which rejects the upgrade when
												// its type needs a value.
												builder.setValue(val);
											}catch(Exception e){
												Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
														"at level '" + lvl + "': Wrong value. Maybe wrong type or no value is required", "UpgradeShop");
											}
											
											break;

										case "name":
											builder.name = val;
											break;
										case "lore":
											builder.lore = val;
											break;
											
										case "addenchantment":{
											// Expects exactly three colon-separated parts, e.g.
											// 'sword:<enchantment>:2'. The slot is resolved by
											// UpgradeEnchantmentType.ofName and the enchantment by
											// EntityUtil.getEnchantment. An enchantment is added
											// only when slot, enchantment and integer level are
											// all valid; otherwise the first failing part is
											// reported.
											String[] sp = val.split(":");
											
											if(sp.length == 3){
												UpgradeEnchantmentType et = UpgradeEnchantmentType.ofName(sp[0]);
												
												if(et != null){
													Enchantment e = EntityUtil.getEnchantment(sp[1]);
													
													if(e != null){
														if(BedwarsUtil.isInteger(sp[2]))
															builder.enchantments.add(new UpgradeEnchantment(et, e, Integer.valueOf(sp[2])));
														else{
															Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
																	"at level '" + lvl + "': Config 'addenchantment' level value isn't a number", "UpgradeShop");
														}
													}else{ // wrong enchant name
														Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
																"at level '" + lvl + "': Config 'addenchantment' uses unknown enchantment", "UpgradeShop");	
													}
												}else{ // wrong values in slot text
													Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
															"at level '" + lvl + "': Config 'addenchantment' uses unknown slot", "UpgradeShop");	
												}
											}else{
												Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
														"at level '" + lvl + "': Config 'addenchantment' has wrong structure (Wanted: <armor/sword>:<enchantment>:<level>)", "UpgradeShop");
											}
											break;
										}
										}
									}
								}
								
								// b collects the result of every required-setting check, so all
								// missing settings are logged before the upgrade is dropped.
								boolean b = true;
								if(builder.icon == null){
									Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
											"at level '" + lvl + "': Missing config 'icon'", "UpgradeShop");
									b = false;
								}
								
								if(builder.price == null){
									Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
											"at level '" + lvl + "': Missing config 'price-type'", "UpgradeShop");
									b = false;
								}
								
								// A value is required only for types whose getValueClass is
								// non-null; other types may omit it.
								if(builder.value == null && builder.type.getValueClass() != null){
									Logger.warn("There as an issue with the upgrade '" + type.getIdentifier().toLowerCase() + "' " +
											"at level '" + lvl + "': Missing config 'value'", "UpgradeShop");
									b = false;
								}
								
								if(b)
									BedwarsUtil.upgrades.add(builder.build());
							}else{
								// An unknown upgrade name is reported using the name with its
								// prefix stripped.
								Logger.warn("There as an issue with the upgrade '" + ltype + "' " +
										"at level '" + lvl + "': Invalid upgrade", "UpgradeShop");
							}
						}
					}else{
						Logger.warn("There as an issue with the upgrade at level '" + llvl + "': Level is not a number", "UpgradeShop");
					}
				}
			}
			// The parsed tree is released after reading, and save rebuilds the tree from scratch.
			manager.clear();
			
		}else{ // default
			
			// Defaults are added only to an empty catalog, so upgrades already present are kept
			// and end up in the new file.
			if(BedwarsUtil.upgrades.size() == 0){
				// The three price types are looked up once by id and shared by all the defaults
				// below.
				DropType spawnerB = DropType.ofId("%Spawner_Bronze%");
				DropType spawnerI = DropType.ofId("%Spawner_Iron%");
				DropType spawnerG = DropType.ofId("%Spawner_Gold%");
				
				// The arguments are, in order: type, level, icon, price type, price amount and
				// value flag. For example, level 1 sword damage costs 6 of the iron price type
				// with value 1.
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.TEAM_SWORD_DAMAGE.getObj(),
								1,
								ItemStackFactory.create(BedwarsMaterial.IRON_SWORD),
								spawnerI,
								6, new IntFlag(1)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.TEAM_SWORD_DAMAGE.getObj(),
								2,
								ItemStackFactory.create(BedwarsMaterial.IRON_SWORD),
								spawnerG,
								4, new IntFlag(2)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.TEAM_SWORD_DAMAGE.getObj(),
								3,
								ItemStackFactory.create(BedwarsMaterial.IRON_SWORD),
								spawnerG,
								8, new IntFlag(3)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.TEAM_ARMOR_RESISTANCE.getObj(),
								1,
								ItemStackFactory.create(BedwarsMaterial.GOLDEN_CHESTPLATE),
								spawnerI,
								4, new IntFlag(1)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.TEAM_ARMOR_RESISTANCE.getObj(),
								2,
								ItemStackFactory.create(BedwarsMaterial.GOLDEN_CHESTPLATE),
								spawnerI,
								8, new IntFlag(2)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.TEAM_ARMOR_RESISTANCE.getObj(),
								3,
								ItemStackFactory.create(BedwarsMaterial.GOLDEN_CHESTPLATE),
								spawnerG,
								4, new IntFlag(3)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.SPAWN_HEALRANGE.getObj(),
								1,
								ItemStackFactory.create(BedwarsMaterial.POPPY),
								spawnerB,
								64, new IntFlag(1)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.SPAWN_HEALRANGE.getObj(),
								2,
								ItemStackFactory.create(BedwarsMaterial.POPPY),
								spawnerI,
								15, new IntFlag(2)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.SPAWN_HEALRANGE.getObj(),
								3,
								ItemStackFactory.create(BedwarsMaterial.POPPY),
								spawnerG,
								7, new IntFlag(3)));
				
				// The spawner multiplier defaults use DoubleFlag values 1.5 and 2.0, while the
				// other defaults use IntFlag.
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.SPAWN_ITEMSPAWNER_MULTIPLIER.getObj(),
								1,
								ItemStackFactory.create(BedwarsMaterial.FURNACE),
								spawnerG,
								4, new DoubleFlag(1.5)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.SPAWN_ITEMSPAWNER_MULTIPLIER.getObj(),
								2,
								ItemStackFactory.create(BedwarsMaterial.FURNACE),
								spawnerG,
								4, new DoubleFlag(2.0)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.SPAWN_ENEMY_MININGFATIQUE.getObj(),
								1,
								ItemStackFactory.create(BedwarsMaterial.WOODEN_PICKAXE),
								spawnerG,
								3, new IntFlag(1)));
				
				BedwarsUtil.upgrades.add(
						new Upgrade(
								DefaultUpgradeType.SPAWN_ENEMY_TRAP.getObj(),
								1,
								ItemStackFactory.create(BedwarsMaterial.TRIPWIRE_HOOK),
								spawnerG,
								2, new IntFlag(200)));
				
			}
			
			// Writing right after seeding creates the file, so the next load takes the parsing
			// branch.
			save();
		}
		// Runs after both branches, so the recorded maximum levels reflect the final catalog.
		BedwarsUtil.updateUpgradeMaxLevels();
	}
	
	public static void save(){
		// clear drops anything loaded or written before, so the file holds exactly what follows.
		manager.clear();
		manager.addComment("Wiki Page: http://docs.example/index.php/Config_shop");
		manager.addComment("#### IMPORTANT #### #");
		manager.addComment("Names surrounded with % will be taken from the messages file.");
		manager.addComment("Make sure when creating something new to remove the %!");
		manager.addComment("################### #");
			
		manager.addEmptyLine();
		manager.addComment("Change the design of the upgrade-shop here");
		manager.addComment("You are able to choose between:");
		
		// Every known design is listed as a comment, with custom ones marked, ahead of the chosen
		// design's key.
		for(UpgradeDesignData data: UpgradeDesignData.getDesigns())
			manager.addComment(" " + (data.isCustom() ? "[CUSTOM] ": "") + data.getId() + " - " + data.getName());
		
		manager.addConfig("design", design.getName());
		
		manager.addEmptyLine();
		
		manager.addEmptyLine();
		manager.addComment("In this part you are able to change the name and the lore of the upgrades which will be displayed in the GUI");
		// Beta types get no entries here; non-beta types get root name and lore keys filled from
		// the type defaults.
		for(UpgradeType type: BedwarsUtil.upgradeTypes.values()){
			if(!type.isBeta()){
				manager.addConfig("upgrade-" + type.getIdentifier().toLowerCase() + "-name", type.getDefaultName());
				manager.addConfig("upgrade-" + type.getIdentifier().toLowerCase() + "-lore", type.getDefaultLore());
			}
		}
		
		manager.addEmptyLine();
		
		manager.addEmptyLine();
		manager.addComment("This is the main part of this config.");
		manager.addComment("You are able to add, remove or configurate what should happen with a specific upgrade after a level");
		// Levels run from 0 up to and including the highest level in the catalog, each followed by
		// an empty line. A level with no upgrades produces only that empty line.
		for(int lvl = 0; lvl <= BedwarsUtil.getMaxLevel(BedwarsUtil.upgrades); lvl++){
			for(Upgrade upgrade: BedwarsUtil.getUpgradesByLevel(BedwarsUtil.upgrades, lvl)){
				// Upgrades without a type are skipped, because their key is built from the type
				// identifier.
				if(upgrade.getType() == null)
					continue;
				
				String type = upgrade.getType().getIdentifier().toLowerCase();
				
				// Keys use the dotted 'level-<n>.upgrade-<id>.<setting>' path that load reads back
				// as level tree, upgrade tree and setting, e.g. 'level-2.upgrade-<id>.price-type'.
				if(upgrade.getIcon() != null)
					manager.addConfig("level-" + lvl + ".upgrade-" + type + ".icon", ItemUtil.toKeyString(upgrade.getIcon()));
				if(upgrade.getPrice() != null)
					manager.addConfig("level-" + lvl + ".upgrade-" + type + ".price-type", upgrade.getPrice().getId());
				
				// price-amount is always written, even though load does not require it.
				manager.addConfig("level-" + lvl + ".upgrade-" + type + ".price-amount", upgrade.getPriceAmount());
				
				if(upgrade.getValue() != null)
					manager.addConfig("level-" + lvl + ".upgrade-" + type + ".value", upgrade.getValue().serialize());
				
				if(upgrade.getEnchantments() != null){
					// One addenchantment entry is written per enchantment, in the
					// slot:enchantment:level form that load splits on colons.
					for(UpgradeEnchantment e: upgrade.getEnchantments())
						manager.addConfig("level-" + lvl + ".upgrade-" + type + ".addenchantment", 
								e.getType().name() + ":" + e.getEnchantment().getName() + ":" + e.getLevel());
				}
				
				if(upgrade.getName() != null)
					manager.addConfig("level-" + lvl + ".upgrade-" + type + ".name", upgrade.getName());
				if(upgrade.getLore() != null)
					manager.addConfig("level-" + lvl + ".upgrade-" + type + ".lore", upgrade.getLore());	
			}
			
			manager.addEmptyLine();
		}
		
		
		manager.save();
	}
	
}
