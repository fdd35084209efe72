/*
 * Loads, generates and writes the upgrade shop configuration: shop layout names, trap limits, the
 * colors and lore templates used to build upgrade icons, and every upgrade with its levels. load
 * is the entry point. When the YAML file is absent, it either converts the legacy file through
 * UpgradeShopConfigLoader or fills the registry with built-in defaults. save then writes the
 * registry and the static settings back to disk. Parsed upgrades go into Registries.upgrades,
 * which load clears first, and each level is built by loadUpgradeLevel, which resolves prices
 * against the drop types already registered. getLayoutForPlayer reads the two layout-name fields
 * to choose a layout for each player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ChatColors {

    /**
     * Written into every saved file; load re-saves whenever the stored value differs from this
     * one, so raising it makes the next load rewrite older files with the current keys and
     * comments.
     */
    private static final int fileVersion = 2;
    /**
     * These defaults only last until a load that finds the matching key, because load passes each
     * field's current value as the fallback.
     */
    public static String layoutName = UpgradeShopLayoutType.NORMALV2.getLayout().getName();
    /**
     * The literal "equally" (any case) means Bedrock players get the same layout as layoutName;
     * see getLayoutForPlayer.
     */
    public static String layoutNameBedrock = "equally";
    public static int maxTrapsQueueable = 3;
    public static int trapTriggerQueueDuration = 15;
    public static boolean trapRemovable = true;
    public static ChatColor
            upgradeNamePurchasedColor = ChatColor.GREEN,
            upgradeNamePurchasableColor = ChatColor.YELLOW,
            upgradeNameCannotPurchaseColor = ChatColor.RED,
            upgradeLevelsPurchasedColor = ChatColor.GREEN,
            upgradeLevelsUnpurchasedColor = ChatColor.GRAY;
    /**
     * Per-level line template with placeholders such as {level} and {price-amount}; load replaces
     * it as a whole string from the config without checking which placeholders it contains.
     */
    public static String upgradeLevelsPlaceholderFormat = "{purchase-color}Tier {level}: {level-name} {level-roman}, &b{price-amount} {price-type}";
    /**
     * Arrays.asList gives fixed-size lists, so these defaults allow setting entries but not adding
     * or removing them until load swaps in the lists read from the config.
     */
    public static List<String>
            upgradeMultiLevelLore = Arrays.asList("&7{description}", " ", "{levels}", " ", "{buy-state}"),
            upgradeSingleLevelLore = Arrays.asList("&7{description}", " ", "&7Cost: &b{price-amount} {price-type}", " ", "{buy-state}");

    /**
     * Covers three start-up cases: the file exists (parse it), only the legacy file exists
     * (convert, save, stop), or neither exists (generate defaults, save if that worked, then parse
     * the file just written). If generation fails, nothing is written and the read below fails on
     * the missing file.
     */
    public static void load(){
        if(!DataFiles.upgradeShopFile.exists()){
            if(DataFiles.legacyUpgradeShopFile.exists()){
                // The converter fills the registry itself, so its result is written out in the new
                // format and the method returns without parsing the new file or running the
                // version check.
                UpgradeShopConfigLoader.loadUpgradeShopConfig();

                save();
                return;
            }
            else if(generateDefaultUpgrades())
                save();
        }
        
        final FileConfiguration cfg = new YamlConfiguration();

        // Read as UTF-8 explicitly so non-ASCII text survives whatever the platform charset is.
        // Any read or YAML syntax error prints and returns before the registry is cleared, so
        // previously loaded upgrades and settings stay in place.
        try(final Reader in = Files.newBufferedReader(DataFiles.upgradeShopFile.toPath(), StandardCharsets.UTF_8)){
            cfg.load(in);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }

        // clear previously loaded upgrades
        Registries.upgrades.clear();

        // Each scalar setting falls back to its current value, so a missing key keeps the default
        // or whatever an earlier load set.
        layoutName = cfg.getString("layout-name", layoutName);
        layoutNameBedrock = cfg.getString("layout-name-bedrock", layoutNameBedrock);
        maxTrapsQueueable = cfg.getInt("max-traps-queueable", maxTrapsQueueable);
        trapTriggerQueueDuration = cfg.getInt("trap-trigger-queue-duration", trapTriggerQueueDuration);
        trapRemovable = cfg.getBoolean("trap-removable", trapRemovable);
        // Unknown color names fall back to the current color without any warning; see
        // getColorOrDefault.
        upgradeNamePurchasedColor = getColorOrDefault(cfg, "upgrade-name-purchased-color", upgradeNamePurchasedColor);
        upgradeNamePurchasableColor = getColorOrDefault(cfg, "upgrade-name-purchasable-color", upgradeNamePurchasableColor);
        upgradeNameCannotPurchaseColor = getColorOrDefault(cfg, "upgrade-name-cannot-purchase-color", upgradeNameCannotPurchaseColor);
        upgradeLevelsPurchasedColor = getColorOrDefault(cfg, "upgrade-levels-purchased-color", upgradeLevelsPurchasedColor);
        upgradeLevelsUnpurchasedColor = getColorOrDefault(cfg, "upgrade-levels-unpurchased-color", upgradeLevelsUnpurchasedColor);
        upgradeLevelsPlaceholderFormat = cfg.getString("upgrade-levels-placeholder-format", upgradeLevelsPlaceholderFormat);

        // getStringList yields an empty list for a missing key, so contains is checked to tell an
        // absent key from one that is deliberately empty; an explicit empty list does replace the
        // default lore.
        final List<String> multiLevelLore = cfg.getStringList("upgrade-multi-level-lore");
        if(cfg.contains("upgrade-multi-level-lore"))
            upgradeMultiLevelLore = multiLevelLore;

        final List<String> singleLevelLore = cfg.getStringList("upgrade-single-level-lore");
        if(cfg.contains("upgrade-single-level-lore"))
            upgradeSingleLevelLore = singleLevelLore;

        // upgrades
        final ConfigurationSection upgrades = cfg.getConfigurationSection("upgrades");

        // The registry was already cleared above, so this leaves no upgrades registered, and the
        // version re-save at the end is skipped as well.
        if(upgrades == null) {
            Logger.warn("Failed to load upgrades, as upgrades configuration section is null", "UpgradeShop");
            return;
        }

        // Each top-level key under upgrades is one upgrade id; entries that are not sections are
        // skipped one at a time, and the rest still load.
        for(String upgradeId:upgrades.getKeys(false)){
            if(!upgrades.isConfigurationSection(upgradeId)){
                Logger.warn("Skipped upgrade \"" + upgradeId + "\": failed to load as it's not a valid configuration section", "UpgradeShop");
                continue;
            }

            final ConfigurationSection upgradeCfg = upgrades.getConfigurationSection(upgradeId);
            final String restriction = upgradeCfg.getString("restriction");
            // "levels" holds tiered entries keyed lvl-1, lvl-2 and so on, while "repeatable-level"
            // holds one section for an upgrade bought again and again. When both are present, only
            // the tiered levels are loaded.
            final ConfigurationSection multipleLevels = upgradeCfg.getConfigurationSection("levels");
            final ConfigurationSection singleLevel = upgradeCfg.getConfigurationSection("repeatable-level");
            UpgradeImpl upgrade = null;

            // multiple levels
            if(multipleLevels != null) {
                if (singleLevel != null)
                    Logger.warn("You can not have both a repeatable level, and a tier group of levels. Loading only the tiered group of levels.", "UpgradeShop");

                // Tiered upgrades are always built as not repeatable and without price
                // auto-scaling, whatever the section says about price-auto-scale.
                upgrade = new UpgradeImpl(upgradeId, false, false);

                // add levels
                final Set<UpgradeLevel> levelsSet = new HashSet<>();

                // Invalid levels are dropped one by one; the upgrade is still kept as long as at
                // least one of its levels loads.
                for (String levelKey : multipleLevels.getKeys(false)) {
                    if (!multipleLevels.isConfigurationSection(levelKey)) {
                        Logger.warn("Skipped level \"" + levelKey + "\": failed to load as it's not a valid section", "UpgradeShop");
                        continue;
                    }

                    final UpgradeLevel level = loadUpgradeLevel(levelKey, upgrade, multipleLevels.getConfigurationSection(levelKey));

                    if (level != null)
                        levelsSet.add(level);
                }

                upgrade.setLevels(levelsSet);
            }
            // single levels
            else if(singleLevel != null) {
                // Repeatable upgrades read price-auto-scale, which defaults to true when the key
                // is absent.
                upgrade = new UpgradeImpl(upgradeId, true, upgradeCfg.getBoolean("price-auto-scale", true));

                // The single repeatable section is always parsed as level 1, whatever it contains.
                final UpgradeLevel level = loadUpgradeLevel("lvl-1", upgrade, singleLevel);

                if(level == null) {
                    Logger.warn("Skipped upgrade \"" + upgradeId + "\": failed to add upgrade, as upgrade levels could be loaded", "UpgradeShop");
                    continue;
                }

                upgrade.setLevels(new HashSet<>(Collections.singleton(level)));
            }

            // Only reached when the section has neither a levels nor a repeatable-level
            // subsection.
            if(upgrade == null){
                Logger.warn("No levels found for upgrade: " + upgradeId + ". Skipped.", "UpgradeShop");
                continue;
            }

            // Reached for a tiered upgrade whose levels section has no keys, or whose entries all
            // failed in loadUpgradeLevel; a failed repeatable level already skipped the upgrade
            // above.
            if(upgrade.getLevels().isEmpty()){
                Logger.warn("No lvl-1 for: " + upgradeId + ". Skipped.", "UpgradeShop");
                continue;
            }

            // The condition text is handed to LazyConditionParser together with a callback that
            // only logs a warning; the upgrade is registered below regardless of whether the
            // condition parses.
            if(restriction != null)
                upgrade.setRestrictionCondition(new LazyConditionParser(restriction, e -> {
                    Logger.warn("Failed to add restriction on the upgrade \"" + upgradeId + "\"." +
                                    " The condition you entered, \"" + restriction + "\" does not seem to be formatted correctly (" + e.getMessage() + ")." +
                                    " Please check your syntax!",
                            "UpgradeShop");
                }));

            Registries.upgrades.store(upgrade.getId(), upgrade);
        }

        // A missing file-version reads as -1, so files without it are rewritten as well. The
        // rewrite comes from the registry just filled, so upgrades and levels skipped above no
        // longer appear in the file.
        if(cfg.getInt("file-version", -1) != fileVersion)
            save();
    }

    /**
     * Builds one level from its section. It returns null after a warning when the key is not
     * lvl-<number>, when handler is missing, or when price.spawner is missing or not a registered
     * drop type. A bad icon only logs a warning, and the level is still returned without that
     * icon.
     */
    public static UpgradeLevel loadUpgradeLevel(String levelKey, Upgrade upgrade, ConfigurationSection section){
        // Example: "lvl-3" becomes "3" and parses to 3; a key such as "tier-2" does not reduce to
        // a number, parseInt yields null and the level is rejected.
        final Integer level = NumberFormatter.parseInt(levelKey.replace("lvl-", ""));

        if(level == null) {
            Logger.warn("Failed to load upgrade level \"" + levelKey + "\" from upgrade \"" + upgrade.getId() + "\" because \"" + levelKey + "\" is not a valid upgrade name. Please use the format \"lvl-#\".", "UpgradeShop");
            return null;
        }

        // Defaults when keys are absent: no icon (STONE is used below), force-slot -1 (no forced
        // slot), amplifier 1.0, duration 0, price amount 1.
        final String icon = section.getString("icon", null);
        final String handler = section.getString("handler", null);
        final int forceSlot = section.getInt("force-slot", -1);
        final double amplifier = section.getDouble("amplifier", 1.0);
        final int duration = section.getInt("duration", 0);

        final String priceSpawnerId = section.getString("price.spawner", null);
        final int priceAmount = section.getInt("price.amount", 1);

        final UpgradeLevelImpl upgradeLevel = new UpgradeLevelImpl(upgrade, level);

        // The icon is handled before the handler and price checks, so an icon warning can appear
        // for a level that is rejected afterwards. A parsed item whose getItemMeta() is null is
        // treated the same as one that failed to parse.
        if(icon != null) {
            final ItemStack iconItem = ItemUtils.parseItem(icon);

            if(iconItem != null && iconItem.getItemMeta() != null)
                upgradeLevel.setIcon(iconItem);
            else
                Logger.warn("Upgrade with id \"" + upgrade.getId() + "\": Failed to parse icon \"" + icon + "\"", "UpgradeShop");
        }else
            upgradeLevel.setIcon(new ItemStack(Material.STONE));

        if(handler == null){
            Logger.warn("Failed to load upgrade level \"" + levelKey + "\" from upgrade \"" + upgrade.getId() + "\" because the handler is null.", "UpgradeShop");
            return null;
        }

        if(priceSpawnerId != null){
            // The drop type id has to be registered already, so drop types must be loaded before
            // this runs or every priced level fails.
            final DropType priceSpawner = Registries.dropTypes.find(priceSpawnerId).orElse(null);

            if(priceSpawner != null) {

                upgradeLevel.setPriceDropType(priceSpawner);
                // Any negative force-slot, including the -1 default, is stored as null, meaning
                // the level has no forced slot.
                upgradeLevel.setForceSlot(forceSlot >= 0 ? forceSlot : null);
                upgradeLevel.setRegularPriceAmount(priceAmount);
                upgradeLevel.setTriggerHandlerId(handler);
                upgradeLevel.setAmplifier(amplifier);
                upgradeLevel.setDuration(duration);

                return upgradeLevel;
            }else
                Logger.warn("Upgrade with id \"" + upgrade.getId() + "\": Failed to parse spawner \"" + priceSpawnerId + "\"", "UpgradeShop");

        }else
            Logger.warn("Failed to load upgrade with id \"" + upgrade.getId() + "\": Price is null!", "UpgradeShop");

        return null;
    }

    /**
     * Rebuilds the whole file from the static settings and the registry and overwrites it. The
     * comments come from YamlConfigurationDescriptor each time, so comments edited by hand in the
     * file do not survive a save.
     */
    public static void save(){
        final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();

        cfg.addComment("########################");
        cfg.addComment("# Visit the wiki page for further info: https://docs.example/wiki10");
        cfg.addComment("########################");
        cfg.addEmptyLine();

        cfg.addComment("Do not change this");
        cfg.set("file-version", fileVersion);
        cfg.addEmptyLine();

        cfg.addComment("Change the layout of the shop here");
        cfg.addComment("The purpose of a layout configure how the upgrade shop displays all the upgrades");
        cfg.addComment("You are able to choose between:");

        // Every registered layout name is listed as a comment, so the list is only complete when
        // the layout registry is filled before saving.
        for(Registries.RegistryEntry<UpgradeShopLayout> layout:Registries.upgradeLayouts.getValues())
            cfg.addComment("- " + layout.get().getName());

        cfg.set("layout-name", layoutName);
        cfg.addEmptyLine();

        cfg.addComment("You may also display players playing Minecraft's Bedrock Edition a different layout");
        cfg.addComment("Use \"equally\" to display the same layout as with the \"layout-name\" config");
        cfg.set("layout-name-bedrock", layoutNameBedrock);
        cfg.addEmptyLine();

        final ConfigurationSection upgradesSection = cfg.createSection("upgrades");

        // upgrades
        for(Upgrade upgrade:Registries.upgrades.getValues()){
            final String upgradeId = upgrade.getId();
            // Section key example: an id "bedwars:spawner_multiplier" is written as
            // "spawner-multiplier".
            final ConfigurationSection upgradeSection = upgradesSection.createSection(upgradeId.replace("bedwars:", "").replace("_", "-"));

            for(UpgradeLevel level:upgrade.getLevels()){
                final int levelI = level.getLevel();

                // The restriction is written with toString(), and that text is exactly what the
                // next load hands to LazyConditionParser.
                if(upgrade.getRestriction() != null)
                    upgradeSection.set("restriction", upgrade.getRestriction().toString());

                // Repeatable upgrades write their level under repeatable-level and also record
                // price-auto-scale. Tiered ones use levels.lvl-N, so level 2 goes to levels.lvl-2,
                // which is the key format loadUpgradeLevel parses back.
                String path = "repeatable-level";

                if(level.getUpgrade().isRepeatable()){
                    upgradeSection.set("price-auto-scale", level.getUpgrade().isPriceAutoScaling());
                }else
                    path = "levels.lvl-" + levelI;

                final ConfigurationSection levelSection = upgradeSection.createSection(path);

                // properties
                levelSection.set("icon", ItemUtils.toKey(level.getIcon()));

                // force-slot is left out when unset; on the next load the missing key reads as -1
                // and turns back into null.
                if(level.getForceSlot() != null)
                    levelSection.set("force-slot", level.getForceSlot());

                levelSection.set("handler", level.getTriggerHandlerId());
                levelSection.set("amplifier", level.getAmplifier());
                levelSection.set("duration", level.getDuration());

                // price
                levelSection.set("price.spawner", level.getPriceDropType().getId());
                levelSection.set("price.amount", level.getRegularPriceAmount());
            }
        }

        cfg.addEmptyLine();
        cfg.addEmptyLine();

        cfg.addComment("The max amount of traps a team can own at one time");
        cfg.set("max-traps-queueable", maxTrapsQueueable);
        cfg.addEmptyLine();

        cfg.addComment("The minimum time between a teams trap triggers");
        cfg.set("trap-trigger-queue-duration", trapTriggerQueueDuration);
        cfg.addEmptyLine();

        cfg.addComment("Whether players are able to remove bought traps");
        cfg.addComment("This will display an additional lore line in the shop");
        cfg.addComment("Only the original buyer of the trap may remove it. No spawners are being given back/refunded");
        cfg.set("trap-removable", trapRemovable);
        cfg.addEmptyLine();

        cfg.addComment("Colors used to build upgrade icons (names, and lore)");
        cfg.set("upgrade-name-purchased-color", TextUtil.serializeChatColor(upgradeNamePurchasedColor));
        cfg.set("upgrade-name-purchasable-color", TextUtil.serializeChatColor(upgradeNamePurchasableColor));
        cfg.set("upgrade-name-cannot-purchase-color", TextUtil.serializeChatColor(upgradeNameCannotPurchaseColor));
        cfg.set("upgrade-levels-purchased-color", TextUtil.serializeChatColor(upgradeLevelsPurchasedColor));
        cfg.set("upgrade-levels-unpurchased-color", TextUtil.serializeChatColor(upgradeLevelsUnpurchasedColor));
        cfg.addEmptyLine();

        cfg.addComment("The levels placeholder displays all the levels with an upgrade");
        cfg.set("upgrade-levels-placeholder-format", upgradeLevelsPlaceholderFormat);
        cfg.addEmptyLine();

        cfg.addComment("Lore format used in the shop for upgrades with more than one level");
        cfg.set("upgrade-multi-level-lore", upgradeMultiLevelLore);
        cfg.addEmptyLine();

        cfg.addComment("Lore format used in the shop for upgrades with a single level");
        cfg.set("upgrade-single-level-lore", upgradeSingleLevelLore);

        // Written as UTF-8 to match load; an IOException is only printed and does not affect the
        // settings already in memory.
        try(Writer out = Files.newBufferedWriter(DataFiles.upgradeShopFile.toPath(), StandardCharsets.UTF_8)){
            out.write(cfg.saveToString());
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the default both for a missing key and for a name TextUtil.parseChatColor cannot
     * resolve, so a mistyped color keeps the previous one.
     */
    private static ChatColor getColorOrDefault(FileConfiguration cfg, String key, ChatColor defaultColor){
        final String colorName = cfg.getString(key);

        if(colorName == null)
            return defaultColor;

        final ChatColor color = TextUtil.parseChatColor(colorName);

        return color != null ? color : defaultColor;
    }

    /**
     * Registers a built-in set of upgrades, all priced in one drop type, and returns true; load
     * then saves them as the new file. Returns false with a warning when no drop type is
     * registered, leaving the registry untouched.
     */
    private static boolean generateDefaultUpgrades(){
        // The drop type with id "diamond" is preferred; otherwise findAny takes some registered
        // drop type, and which one it picks is not fixed.
        Optional<? extends DropType> priceItemOpt = Registries.dropTypes.find("diamond");

        // fall back to any registered drop type
        if((priceItemOpt == null || !priceItemOpt.isPresent()) && !Registries.dropTypes.getValues().isEmpty())
            priceItemOpt = Registries.dropTypes.getValues().stream().findAny();

        if(priceItemOpt != null && priceItemOpt.isPresent()) {
            final DropType priceItem = priceItemOpt.get();

            {
                // The tiered defaults are built with false, false, the same flags load uses for a
                // "levels" section, and every level shares the price drop type chosen above.
                UpgradeImpl sharpness = new UpgradeImpl("sharpness", false, false);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(sharpness, 1, UpgradeTriggerHandlerType.SHARPNESS.getId(), ItemFactory.create(MaterialMapping.IRON_SWORD), priceItem, 8, 0, 1d));

                sharpness.setLevels(levels);

                Registries.upgrades.store(sharpness.getId(), sharpness);
            }
            {
                UpgradeImpl protection = new UpgradeImpl("protection", false, false);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(protection, 1, UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId(), ItemFactory.create(MaterialMapping.IRON_CHESTPLATE), priceItem, 4, 0, 1d));
                levels.add(new UpgradeLevelImpl(protection, 2, UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId(), ItemFactory.create(MaterialMapping.IRON_CHESTPLATE), priceItem, 8, 0, 2d));
                levels.add(new UpgradeLevelImpl(protection, 3, UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId(), ItemFactory.create(MaterialMapping.IRON_CHESTPLATE), priceItem, 12, 0, 3d));
                levels.add(new UpgradeLevelImpl(protection, 4, UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId(), ItemFactory.create(MaterialMapping.IRON_CHESTPLATE), priceItem, 16, 0, 4d));

                protection.setLevels(levels);

                Registries.upgrades.store(protection.getId(), protection);
            }
            {
                UpgradeImpl haste = new UpgradeImpl("haste", false, false);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(haste, 1, UpgradeTriggerHandlerType.HASTE.getId(), ItemFactory.create(MaterialMapping.GOLDEN_PICKAXE), priceItem, 2, 0, 1d));
                levels.add(new UpgradeLevelImpl(haste, 2, UpgradeTriggerHandlerType.HASTE.getId(), ItemFactory.create(MaterialMapping.GOLDEN_PICKAXE), priceItem, 4, 0, 2d));

                haste.setLevels(levels);

                Registries.upgrades.store(haste.getId(), haste);
            }
            {
                UpgradeImpl spawnerMultiplier = new UpgradeImpl("spawner-multiplier", false, false);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(spawnerMultiplier, 1, UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId(), ItemFactory.create(MaterialMapping.FURNACE), priceItem, 2, 0, 1.5d));
                levels.add(new UpgradeLevelImpl(spawnerMultiplier, 2, UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId(), ItemFactory.create(MaterialMapping.FURNACE), priceItem, 4, 0, 2d));
                levels.add(new UpgradeLevelImpl(spawnerMultiplier, 3, UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId(), ItemFactory.create(MaterialMapping.FURNACE), priceItem, 6, 0, 2.5d));
                levels.add(new UpgradeLevelImpl(spawnerMultiplier, 4, UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId(), ItemFactory.create(MaterialMapping.FURNACE), priceItem, 8, 0, 3d));

                spawnerMultiplier.setLevels(levels);

                Registries.upgrades.store(spawnerMultiplier.getId(), spawnerMultiplier);
            }
            {
                UpgradeImpl heal_pool = new UpgradeImpl("heal-pool", false, false);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(heal_pool, 1, UpgradeTriggerHandlerType.HEAL_POOL.getId(), ItemFactory.create(MaterialMapping.BEACON), priceItem, 1, 0, 1d));

                heal_pool.setLevels(levels);

                Registries.upgrades.store(heal_pool.getId(), heal_pool);
            }
            {
                UpgradeImpl feather_fall = new UpgradeImpl("feather-fall", false, false);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(feather_fall, 1, UpgradeTriggerHandlerType.FEATHER_FALL.getId(), ItemFactory.create(MaterialMapping.DIAMOND_BOOTS), priceItem, 1, 0, 1d));
                levels.add(new UpgradeLevelImpl(feather_fall, 2, UpgradeTriggerHandlerType.FEATHER_FALL.getId(), ItemFactory.create(MaterialMapping.DIAMOND_BOOTS), priceItem, 2, 0, 2d));

                feather_fall.setLevels(levels);

                Registries.upgrades.store(feather_fall.getId(), feather_fall);
            }
            {
                // The trap defaults are built as repeatable with price auto-scaling on, each with
                // a single level 1, matching what load builds from a repeatable-level section.
                UpgradeImpl regular_trap = new UpgradeImpl("regular-trap", true, true);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(regular_trap, 1, UpgradeTriggerHandlerType.REGULAR_TRAP.getId(), ItemFactory.create(MaterialMapping.TRIPWIRE_HOOK), priceItem, 1, 10, 1d));

                regular_trap.setLevels(levels);

                Registries.upgrades.store(regular_trap.getId(), regular_trap);
            }
            {
                UpgradeImpl counter_offensive_trap = new UpgradeImpl("counter-offensive-trap", true, true);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(counter_offensive_trap, 1, UpgradeTriggerHandlerType.COUNTER_OFFENSIVE_TRAP.getId(), ItemFactory.create(MaterialMapping.FEATHER), priceItem, 1, 15, 1d));

                counter_offensive_trap.setLevels(levels);

                Registries.upgrades.store(counter_offensive_trap.getId(), counter_offensive_trap);
            }
            {
                UpgradeImpl alarm_trap = new UpgradeImpl("alarm-trap", true, true);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(alarm_trap, 1, UpgradeTriggerHandlerType.ALARM_TRAP.getId(), ItemFactory.create(MaterialMapping.REDSTONE_TORCH), priceItem, 1, 0, 1d));

                alarm_trap.setLevels(levels);

                Registries.upgrades.store(alarm_trap.getId(), alarm_trap);
            }
            {
                UpgradeImpl mining_fatigue_trap = new UpgradeImpl("mining-fatigue-trap", true, true);

                final Set<UpgradeLevel> levels = new HashSet<>();

                levels.add(new UpgradeLevelImpl(mining_fatigue_trap, 1, UpgradeTriggerHandlerType.MINING_FATIGUE_TRAP.getId(), ItemFactory.create(MaterialMapping.WOODEN_PICKAXE), priceItem, 1, 8, 1d));

                mining_fatigue_trap.setLevels(levels);

                Registries.upgrades.store(mining_fatigue_trap.getId(), mining_fatigue_trap);
            }

            return true;
        }else
            Logger.warn("Failed to generate config, as no DropTypes are present!", "UpgradeShop");

        return false;
    }

    /**
     * Uses the Bedrock layout only when layoutNameBedrock is not "equally" (any case) and Helper
     * reports the player as a Bedrock player. Returns null when no layout is registered under the
     * chosen name, so callers must handle a missing layout.
     */
    @Nullable
    public static UpgradeShopLayout getLayoutForPlayer(Player p){
        // This local copy shadows the static field, so the Bedrock override never changes the
        // shared setting.
        String layoutName = ChatColors.layoutName;

        if(!layoutNameBedrock.equalsIgnoreCase("equally") && Helper.get().isBedrockPlayer(p))
            layoutName = layoutNameBedrock;

        final Optional<Registries.RegistryEntry<UpgradeShopLayout>> layout = Registries.upgradeLayouts.find(layoutName);
        return layout.isPresent() ? layout.get().get() : null;
    }
}
