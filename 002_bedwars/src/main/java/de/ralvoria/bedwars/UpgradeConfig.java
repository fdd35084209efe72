/*
 * Holds the upgrade shop settings in static fields and builds BedwarsGlobals.upgrades from the
 * YAML upgrade shop file. loadConfig first makes sure that file exists: it either migrates the
 * older configmanager2 file through UpgradeShopConfigLoader or builds default upgrades, and writes
 * the result with save. It then reads the YAML, replaces the static fields and rebuilds the
 * upgrade list, with parseUpgradeLevel turning each level section into an UpgradeLevel. save
 * writes the static fields and the upgrade list back as commented YAML, using key names that
 * loadConfig reads. getLayout picks a registered shop layout for a player from the loaded layout
 * names.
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
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class UpgradeConfig {

    /**
     * Written as file-version. On load, any other value, or a missing key (read as -1), makes
     * loadConfig rewrite the file through save.
     */
    private static final int DEFAULT_FILE_VERSION = 1;

    /**
     * Layout id that getLayout uses for Java players, and for Bedrock players too while
     * bedrockLayoutName is "equally". It is replaced from layout-name on load.
     */
    public static String layoutName = UpgradeShopLayoutType.NORMALV2.getLayout().getName();
    /**
     * The value "equally", compared case-insensitively in getLayout, sends Bedrock players to
     * layoutName. Any other value is looked up as a layout id of its own.
     */
    public static String bedrockLayoutName = "equally";

    /**
     * Both trap values are read with the literal fallbacks 3 and 15, not the current field values,
     * so a missing key resets them to these numbers on each load.
     */
    public static int maxTrapsQueueable = 3;
    public static int trapTriggerQueueDuration = 15;

    /**
     * Name and level colors start at these constants. readColor falls back to the same constants
     * when a key is missing or its text does not resolve to a ChatColor.
     */
    public static ChatColor upgradeNamePurchasedColor = ChatColor.GREEN;
    public static ChatColor upgradeNamePurchasableColor = ChatColor.YELLOW;
    public static ChatColor upgradeNameCannotPurchaseColor = ChatColor.RED;
    public static ChatColor upgradeLevelsPurchasedColor = ChatColor.GREEN;
    public static ChatColor upgradeLevelsUnpurchasedColor = ChatColor.GRAY;
    /**
     * Template with {placeholders} for one line per level. This class only stores, loads and saves
     * it; no placeholder is replaced here.
     */
    public static String levelsPlaceholderFormat = "{purchase-color}Tier {level}: {level-name} {level-roman}, &b{price-amount} {price-type}";
    /**
     * Lore templates for upgrades with several levels and with one level. loadConfig replaces a
     * list only when its key exists, so an explicit empty list in the file stays empty.
     */
    public static List<String> multiLevelLore = Arrays.asList(
            "&7{description}",
            " ",
            "{levels}",
            " ",
            "{buy-state}"
    );
    public static List<String> singleLevelLore = Arrays.asList(
            "&7{description}",
            " ",
            "&7Cost: &b{price-amount} {price-type}",
            " ",
            "{buy-state}"
    );

    /**
     * When the YAML file is missing and the legacy file exists, the legacy data is migrated and
     * saved, and the method returns without reading YAML. Otherwise defaults are generated and
     * saved, and the freshly written file is read like any existing one.
     */
    public static void loadConfig(){
        if (!BedwarsGlobals.upgradeShopFile.exists()) {
            // migrate old configmanager2 config
            if (BedwarsGlobals.upgradeShopCm2File.exists()) {
                UpgradeShopConfigLoader.loadUpgradeShopConfig();

                // The migrated state becomes the new YAML file; the early return skips reading it
                // back in this call.
                save();
                return;
            }

            // generate default
            if (generateDefaultConfig())
                save();
        }

        // A fresh YamlConfiguration starts empty, so every lookup below falls back when the file
        // could not be read.
        final FileConfiguration config = new YamlConfiguration();

        // If no file was written because no drop type was registered, opening it throws. The stack
        // trace is printed and loading goes on with the empty configuration, so each field takes
        // its fallback and the missing upgrades section ends the method.
        try (Reader reader = Files.newBufferedReader(BedwarsGlobals.upgradeShopFile.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Upgrades built by generateDefaultConfig are dropped here too and rebuilt from the file
        // just written. After a failed read the list stays empty.
        BedwarsGlobals.upgrades.clear();

        // String keys fall back to the current field value, so a missing key keeps whatever was
        // loaded or set before.
        layoutName = config.getString("layout-name", layoutName);
        bedrockLayoutName = config.getString("layout-name-bedrock", bedrockLayoutName);
        // Unlike the string keys, these fall back to fixed numbers.
        maxTrapsQueueable = config.getInt("max-traps-queueable", 3);
        trapTriggerQueueDuration = config.getInt("trap-trigger-queue-duration", 15);
        upgradeNamePurchasedColor = readColor(config, "upgrade-name-purchased-color", ChatColor.GREEN);
        upgradeNamePurchasableColor = readColor(config, "upgrade-name-purchasable-color", ChatColor.YELLOW);
        upgradeNameCannotPurchaseColor = readColor(config, "upgrade-name-cannot-purchase-color", ChatColor.RED);
        upgradeLevelsPurchasedColor = readColor(config, "upgrade-levels-purchased-color", ChatColor.GREEN);
        upgradeLevelsUnpurchasedColor = readColor(config, "upgrade-levels-unpurchased-color", ChatColor.GRAY);
        levelsPlaceholderFormat = config.getString("upgrade-levels-placeholder-format", levelsPlaceholderFormat);

        {
            // getStringList gives an empty list for a missing key, so contains decides whether the
            // default is replaced.
            final List<String> lines = config.getStringList("upgrade-multi-level-lore");

            if (config.contains("upgrade-multi-level-lore"))
                multiLevelLore = lines;
        }
        {
            final List<String> lines = config.getStringList("upgrade-single-level-lore");

            if (config.contains("upgrade-single-level-lore"))
                singleLevelLore = lines;
        }

        final ConfigurationSection upgradesSection = config.getConfigurationSection("upgrades");

        // Without an upgrades section the list stays empty and the file-version check at the end
        // is skipped, so the file is not rewritten.
        if(upgradesSection == null){
            Logger.log("Failed to load upgrades, as upgrades configuration section is null", "UpgradeShop");
            return;
        }

        // Keys are used as upgrade ids unchanged. save strips "bedwars:" and turns "_" into "-",
        // so an id "bedwars:heal_pool" comes back as "heal-pool".
        for(String upgradeName: upgradesSection.getKeys(false)){
            // Check if config section
            if(!upgradesSection.isConfigurationSection(upgradeName)){
                Logger.log("Skipped upgrade \"" + upgradeName + "\": failed to load as it's not a valid configuration section", "UpgradeShop");
                continue;
            }

            final ConfigurationSection upgrade = upgradesSection.getConfigurationSection(upgradeName);
            // Optional condition text. It is handed to LazyConditionParser below with a callback
            // whose log names the upgrade, the condition and the exception message.
            final String restriction = upgrade.getString("restriction");
            // An upgrade uses either a levels section with one lvl-N section per tier or a single
            // repeatable-level section. When both exist, levels wins.
            final ConfigurationSection stagedLevels = upgrade.getConfigurationSection("levels");
            final ConfigurationSection recurringLevel = upgrade.getConfigurationSection("repeatable-level");
            BedwarsUpgrade bedwarsUpgrade = null;
            final Set<UpgradeLevel> levels = new HashSet<>();

            // Add upgrades
            if(stagedLevels != null){
                // Check if has repeatable level
                if (recurringLevel != null)
                    Logger.log(
                            "You can not have both a repeatable level, and a tier group of levels. "
                                    + "Loading only the tiered group of levels.",
                            "UpgradeShop");

                // Tiered upgrades are built non-repeatable and without price auto-scaling. Invalid
                // level sections are skipped, so an upgrade whose levels all fail still gets
                // registered with an empty level set.
                bedwarsUpgrade = new BedwarsUpgrade(upgradeName, false, false);

                for(String levelName: stagedLevels.getKeys(false)) {
                    // Check if config section
                    if (!stagedLevels.isConfigurationSection(levelName)) {
                        Logger.log(
                                "Skipped level \"" + levelName + "\": failed to load as it's not a valid section",
                                "UpgradeShop");

                        continue;
                    }

                    final UpgradeLevel upgradeLevel = parseUpgradeLevel(levelName, bedwarsUpgrade,
                            stagedLevels.getConfigurationSection(levelName));

                    // parseUpgradeLevel has already logged why a level was rejected, so a null is
                    // simply left out.
                    if (upgradeLevel != null)
                        levels.add(upgradeLevel);
                }

                // The levels sit in a HashSet, so the lvl-N numbers, not iteration order, tell the
                // tiers apart.
                bedwarsUpgrade.setLevels(levels);
            } else if(recurringLevel != null) {
                // price-auto-scale defaults to true. The one repeatable level is parsed under the
                // name lvl-1, so it gets level number 1.
                bedwarsUpgrade = new BedwarsUpgrade(upgradeName, true, upgrade.getBoolean("price-auto-scale", true));

                final UpgradeLevel upgradeLevel = parseUpgradeLevel("lvl-1", bedwarsUpgrade, recurringLevel);

                // Unlike the tiered branch, a repeatable upgrade whose only level fails to parse
                // is dropped entirely.
                if (upgradeLevel == null) {
                    Logger.log("Skipped upgrade \"" + upgradeName + "\": failed to add upgrade, as upgrade levels could be loaded", "UpgradeShop");
                    continue;
                }

                levels.add(upgradeLevel);
                bedwarsUpgrade.setLevels(levels);
            }

            // Reached only when neither levels nor repeatable-level is a configuration section.
            if (bedwarsUpgrade == null) {
                Logger.log("No levels found for upgrade: " + upgradeName + ". Skipped.", "UpgradeShop");
                continue;
            }

            // add restriction
            if (restriction != null)
                bedwarsUpgrade.setRestrictionGroup(new LazyConditionParser(
                        restriction,
                        (e) -> Logger.log(
                                "Failed to add restriction on the upgrade \""
                                        + upgradeName
                                        + "\". The condition you entered,"
                                        + " \""
                                        + restriction
                                        + "\" does not seem to be formatted correctly ("
                                        + e.getMessage()
                                        + "). Please check your syntax!",
                                "UpgradeShop")));

            // add to upgrades
            BedwarsGlobals.upgrades.add(bedwarsUpgrade);
        }

        // A file without file-version, or with another number, is rewritten from the loaded state.
        // For example, a file stamped 0 is saved back stamped 1 in the current key layout.
        if (config.getInt("file-version", -1) != DEFAULT_FILE_VERSION)
            save();
    }

    /**
     * Builds one level from a lvl-N section. After logging, it returns null when the number cannot
     * be parsed, the handler is missing, or the price spawner is missing or unknown. Every "lvl-"
     * is removed before parsing, so "lvl-3" becomes "3" and gives level 3.
     */
    public static UpgradeLevel parseUpgradeLevel(String name, Upgrade baseUpgrade, ConfigurationSection configurationSection){

        // Remove "lvl-"
        Integer level = NumberUtil.parseInt(name.replace("lvl-", ""));

        if(level == null) {
            Logger.log("Failed to load upgrade level \"" + name + "\" from upgrade \""
                    + baseUpgrade.getId() + "\" because \"" + name +
                    "\" is not a valid upgrade name. Please use the format \"lvl-#\".", "UpgradeShop");

            return null;
        }

        final String iconName = configurationSection.getString("icon", null);
        final String triggerHandlerId = configurationSection.getString("handler", null);
        // A force-slot of -1 means no slot and is stored as null below. Amplifier defaults to 1,
        // duration to 0 and price amount to 1.
        final int forceSlot = configurationSection.getInt("force-slot", -1);
        final double amplifier = configurationSection.getDouble("amplifier", 1);
        final int duration = configurationSection.getInt("duration", 0);

        // Dotted paths read the spawner and amount keys from a nested price section.
        final String priceTypeName = configurationSection.getString("price.spawner", null);
        final int regularPriceAmount = configurationSection.getInt("price.amount", 1);


        // Create UpgradeLevelImpl
        final UpgradeLevelImpl defaultLevel = new UpgradeLevelImpl(baseUpgrade, level);

        // Convert icon to item-stack
        if (iconName != null) {
            // An icon that does not parse, or has no item meta, is only logged and no icon is set
            // on the level. A missing icon key gives a stone block instead.
            final ItemStack itemStack = ItemUtils.parseItem(iconName);

            if (itemStack == null || itemStack.getItemMeta() == null)
                Logger.log("Upgrade with id " +
                        "\"" + baseUpgrade.getId() + "\": Failed to parse icon \"" + iconName + "\"", "UpgradeShop");
            else
                defaultLevel.setIcon(itemStack);
        } else
            defaultLevel.setIcon(new ItemStack(Material.STONE));

        // The icon is handled before this check, so an icon failure is logged even for a level
        // that is then rejected.
        if (triggerHandlerId == null){
            Logger.log("Failed to load upgrade level \"" + name + "\" from upgrade \"" + baseUpgrade.getId() + "\"" +
                    " because the handler is null.", "UpgradeShop");
            return null;
        }

        if (priceTypeName != null) {
            // Resolves the id through the drop-type registry; an unknown id becomes null through
            // orElse.
            final Spawner2 spawnerType = Registries.dropTypes.find(priceTypeName).orElse(null);

            // All remaining setters run only once the drop type resolves, so each level this
            // method returns has its handler, price, slot, amplifier and duration applied.
            if (spawnerType != null) {
                defaultLevel.setPriceDropType(spawnerType);
                defaultLevel.setForceSlot(forceSlot >= 0 ? forceSlot : null);
                defaultLevel.setRegularPriceAmount(regularPriceAmount);
                defaultLevel.setTriggerHandlerId(triggerHandlerId);
                defaultLevel.setAmplifier(amplifier);
                defaultLevel.setDuration(duration);
            } else {
                Logger.log("Upgrade with id " +
                        "\"" + baseUpgrade.getId() + "\": Failed to parse spawner \"" + priceTypeName + "\"", "UpgradeShop");

                return null;
            }
        } else {
            Logger.log("Failed to load upgrade with id " +
                    "\"" + baseUpgrade.getId() + "\": Price is null!", "UpgradeShop");

            return null;
        }

        return defaultLevel;
    }

    /**
     * Rebuilds the whole file from the static fields and BedwarsGlobals.upgrades, replacing any
     * earlier content. Comments and blank lines are added in the same sequence as the keys they
     * describe.
     */
    public static void save(){
        final YamlConfigurationDescriptor config = new YamlConfigurationDescriptor();

        config.addComment("########################");
        config.addComment("# Visit the wiki page for further info: https://wiki.example/mbww10");
        config.addComment("########################");
        config.addEmptyLine();

        config.addComment("Do not change this");
        config.set("file-version", DEFAULT_FILE_VERSION);
        config.addEmptyLine();

        config.addComment("Change the layout of the shop here");
        config.addComment("The purpose of a layout configure how the upgrade shop displays all the upgrades");
        config.addComment("You are able to choose between:");
        // The allowed layout names are listed from the layout registry at save time, so the list
        // reflects whatever layouts are registered then.
        for (Registries.RegistryEntry<UpgradeShopLayout> reference : Registries.upgradeLayouts.getValues())
            config.addComment("- " + reference.get().getName());
        config.set("layout-name", layoutName);
        config.addEmptyLine();

        config.addComment("You may also display players playing Minecraft's Bedrock Edition a different layout");
        config.addComment("Use \"equally\" to display the same layout as with the \"layout-name\" config");
        config.set("layout-name-bedrock", bedrockLayoutName);
        config.addEmptyLine();

        final ConfigurationSection upgradesSection = config.createSection("upgrades");

        for(Upgrade upgrade: BedwarsGlobals.upgrades){
            // For example, "bedwars:spawner_multiplier" is written as the section
            // "spawner-multiplier", which loadConfig then uses as the id.
            final ConfigurationSection upgradeSection = upgradesSection.createSection(
                    upgrade.getId()
                            .replace("bedwars:", "")
                            .replace("_", "-")
            );

            for(UpgradeLevel upgradeLevel: upgrade.getLevels()){
                final int level = upgradeLevel.getLevel();
                final String levelsSection;

                // A repeatable upgrade writes every level into the one "repeatable-level" section.
                if (upgradeLevel.getUpgrade().isRepeatable()) {
                    // loadConfig parses this section back as level 1 of a repeatable upgrade.
                    levelsSection = "repeatable-level";

                    // Written once per level, but the value comes from the shared upgrade, so
                    // every level writes the same flag.
                    upgradeSection.set("price-auto-scale", upgradeLevel.getUpgrade().isPriceAutoScaling());
                } else
                    levelsSection = "levels.lvl-" + level;

                // Creates a section for each level
                final ConfigurationSection levelSection = upgradeSection.createSection(levelsSection);

                // Serialize item-stack
                levelSection.set("icon", ItemUtils.toKey(upgradeLevel.getIcon()));
                // A null slot is left out; loadConfig reads the missing key as -1 and turns it
                // back into null.
                if (upgradeLevel.getForceSlot() != null)
                    levelSection.set("force-slot", upgradeLevel.getForceSlot());
                levelSection.set("handler", upgradeLevel.getTriggerHandlerId());
                levelSection.set("amplifier", upgradeLevel.getAmplifier());
                levelSection.set("duration", upgradeLevel.getDuration());
                // Stores only the drop type id, which loadConfig resolves again through
                // Registries.dropTypes.
                levelSection.set("price.spawner", upgradeLevel.getPriceDropType().getId());
                levelSection.set("price.amount", upgradeLevel.getRegularPriceAmount());
            }
        }
        config.addEmptyLine();
        config.addEmptyLine();

        config.addComment("The max amount of traps a team can own at one time");
        config.set("max-traps-queueable", maxTrapsQueueable);
        config.addEmptyLine();

        config.addComment("The minimum time between a teams trap triggers");
        config.set("trap-trigger-queue-duration", trapTriggerQueueDuration);
        config.addEmptyLine();

        config.addComment("Colors used to build upgrade icons (names, and lore)");
        // Colors are stored by enum name, such as GREEN, which readColor hands to
        // ParseUtil.findChatColor on load.
        config.set("upgrade-name-purchased-color", upgradeNamePurchasedColor.name());
        config.set("upgrade-name-purchasable-color", upgradeNamePurchasableColor.name());
        config.set("upgrade-name-cannot-purchase-color", upgradeNameCannotPurchaseColor.name());
        config.set("upgrade-levels-purchased-color", upgradeLevelsPurchasedColor.name());
        config.set("upgrade-levels-unpurchased-color", upgradeLevelsUnpurchasedColor.name());
        config.addEmptyLine();

        config.addComment("The levels placeholder displays all the levels with an upgrade");
        config.set("upgrade-levels-placeholder-format", levelsPlaceholderFormat);
        config.addEmptyLine();

        config.addComment("Lore format used in the shop for upgrades with more than one level");
        config.set("upgrade-multi-level-lore", multiLevelLore);
        config.addEmptyLine();

        config.addComment("Lore format used in the shop for upgrades with a single level");
        config.set("upgrade-single-level-lore", singleLevelLore);

        // save it
        try (Writer writer = Files.newBufferedWriter(BedwarsGlobals.upgradeShopFile.toPath(), StandardCharsets.UTF_8)) {
            // Write failures are printed and not rethrown, so callers such as loadConfig carry on.
            writer.write(config.saveToString());
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fallback when the key is missing or when ParseUtil.findChatColor yields null for
     * the text. For example, a misspelled color name keeps the default.
     */
    private static ChatColor readColor(final FileConfiguration config, final String path, final ChatColor fallback) {
        final String raw = config.getString(path);

        if (raw == null)
            return fallback;

        final ChatColor color = ParseUtil.findChatColor(raw);

        return color != null ? color : fallback;
    }

    /**
     * Fills BedwarsGlobals.upgrades with nine default upgrades, all priced in one drop type. It
     * returns false without touching the list when no drop type is registered. The drop type is
     * the one registered as "diamond", otherwise any registered one from findAny.
     */
    private static boolean generateDefaultConfig(){
        Optional<? extends DropType> optionalIron = Registries.dropTypes.find("diamond");

        // The null checks also cover a find that returns null instead of an empty Optional.
        if ((optionalIron == null || !optionalIron.isPresent()) && !Registries.dropTypes.getValues().isEmpty())
            optionalIron = Registries.dropTypes.getValues().stream().findAny();

        if (optionalIron == null || !optionalIron.isPresent()) {
            Logger.log("Failed to generate config, as no DropTypes are present!", "UpgradeShop");
            return false;
        }

        // generate default upgrades
        BedwarsGlobals.upgrades.clear();

        {
            final BedwarsUpgrade sharpness = new BedwarsUpgrade("sharpness", false, false);
            final Set<UpgradeLevel> levels = new HashSet<>();

            levels.add(new UpgradeLevelImpl(
                    sharpness,
                    1,
                    UpgradeTriggerHandlerType.SHARPNESS.getId(),
                    ItemBuilder.create(ItemType.IRON_SWORD),
                    optionalIron.get(),
                    8,
                    0,
                    1));

            sharpness.setLevels(levels);
            BedwarsGlobals.upgrades.add(sharpness);
        }
        {
            final BedwarsUpgrade protection = new BedwarsUpgrade("protection", false, false);
            final Set<UpgradeLevel> levels = new HashSet<>();

            levels.add(new UpgradeLevelImpl(
                    protection,
                    1,
                    UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId(),
                    ItemBuilder.create(ItemType.IRON_CHESTPLATE),
                    optionalIron.get(),
                    4,
                    0,
                    1));
            // Protection tiers step up together in two numeric arguments, 4, 8, 12, 16 and 1, 2,
            // 3, 4, with the third numeric argument 0 throughout.
            levels.add(new UpgradeLevelImpl(
                    protection,
                    2,
                    UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId(),
                    ItemBuilder.create(ItemType.IRON_CHESTPLATE),
                    optionalIron.get(),
                    8,
                    0,
                    2));
            levels.add(new UpgradeLevelImpl(
                    protection,
                    3,
                    UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId(),
                    ItemBuilder.create(ItemType.IRON_CHESTPLATE),
                    optionalIron.get(),
                    12,
                    0,
                    3));
            levels.add(new UpgradeLevelImpl(
                    protection,
                    4,
                    UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId(),
                    ItemBuilder.create(ItemType.IRON_CHESTPLATE),
                    optionalIron.get(),
                    16,
                    0,
                    4));

            protection.setLevels(levels);
            BedwarsGlobals.upgrades.add(protection);
        }
        {
            final BedwarsUpgrade haste = new BedwarsUpgrade("haste", false, false);
            final Set<UpgradeLevel> levels = new HashSet<>();

            levels.add(new UpgradeLevelImpl(
                    haste,
                    1,
                    UpgradeTriggerHandlerType.HASTE.getId(),
                    ItemBuilder.create(ItemType.GOLDEN_PICKAXE),
                    optionalIron.get(),
                    2,
                    0,
                    1));
            levels.add(new UpgradeLevelImpl(
                    haste,
                    2,
                    UpgradeTriggerHandlerType.HASTE.getId(),
                    ItemBuilder.create(ItemType.GOLDEN_PICKAXE),
                    optionalIron.get(),
                    4,
                    0,
                    2));

            haste.setLevels(levels);
            BedwarsGlobals.upgrades.add(haste);
        }
        {
            final BedwarsUpgrade spawnerMultiplier = new BedwarsUpgrade("spawner-multiplier", false, false);
            final Set<UpgradeLevel> levels = new HashSet<>();

            // The multiplier tiers use the non-integer last arguments 1.5, 2, 2.5 and 3, while the
            // second numeric argument goes 2, 4, 6, 8.
            levels.add(new UpgradeLevelImpl(
                    spawnerMultiplier,
                    1,
                    UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId(),
                    ItemBuilder.create(ItemType.FURNACE),
                    optionalIron.get(),
                    2,
                    0,
                    1.5));
            levels.add(new UpgradeLevelImpl(
                    spawnerMultiplier,
                    2,
                    UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId(),
                    ItemBuilder.create(ItemType.FURNACE),
                    optionalIron.get(),
                    4,
                    0,
                    2));
            levels.add(new UpgradeLevelImpl(
                    spawnerMultiplier,
                    3,
                    UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId(),
                    ItemBuilder.create(ItemType.FURNACE),
                    optionalIron.get(),
                    6,
                    0,
                    2.5));
            levels.add(new UpgradeLevelImpl(
                    spawnerMultiplier,
                    4,
                    UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId(),
                    ItemBuilder.create(ItemType.FURNACE),
                    optionalIron.get(),
                    8,
                    0,
                    3));

            spawnerMultiplier.setLevels(levels);
            BedwarsGlobals.upgrades.add(spawnerMultiplier);
        }
        {
            final BedwarsUpgrade healPool = new BedwarsUpgrade("heal-pool", false, false);
            final Set<UpgradeLevel> levels = new HashSet<>();

            levels.add(new UpgradeLevelImpl(
                    healPool,
                    1,
                    UpgradeTriggerHandlerType.HEAL_POOL.getId(),
                    ItemBuilder.create(ItemType.BEACON),
                    optionalIron.get(),
                    1,
                    0,
                    1));

            healPool.setLevels(levels);
            BedwarsGlobals.upgrades.add(healPool);
        }
        {
            // Each trap is built repeatable with auto-scaling on and has one level, which save
            // writes as a repeatable-level section with price-auto-scale true.
            final BedwarsUpgrade regularTrap = new BedwarsUpgrade("regular-trap", true, true);
            final Set<UpgradeLevel> levels = new HashSet<>();

            levels.add(new UpgradeLevelImpl(
                    regularTrap,
                    1,
                    UpgradeTriggerHandlerType.REGULAR_TRAP.getId(),
                    ItemBuilder.create(ItemType.TRIPWIRE_HOOK),
                    optionalIron.get(),
                    1,
                    10,
                    1));

            regularTrap.setLevels(levels);
            BedwarsGlobals.upgrades.add(regularTrap);
        }
        {
            final BedwarsUpgrade counterOffensiveTrap = new BedwarsUpgrade("counter-offensive-trap", true, true);
            final Set<UpgradeLevel> levels = new HashSet<>();

            levels.add(new UpgradeLevelImpl(
                    counterOffensiveTrap,
                    1,
                    UpgradeTriggerHandlerType.COUNTER_OFFENSIVE_TRAP.getId(),
                    ItemBuilder.create(ItemType.FEATHER),
                    optionalIron.get(),
                    1,
                    15,
                    1));

            counterOffensiveTrap.setLevels(levels);
            BedwarsGlobals.upgrades.add(counterOffensiveTrap);
        }
        {
            final BedwarsUpgrade alarmTrap = new BedwarsUpgrade("alarm-trap", true, true);
            final Set<UpgradeLevel> levels = new HashSet<>();

            levels.add(new UpgradeLevelImpl(
                    alarmTrap,
                    1,
                    UpgradeTriggerHandlerType.ALARM_TRAP.getId(),
                    ItemBuilder.create(ItemType.REDSTONE_TORCH),
                    optionalIron.get(),
                    1,
                    0,
                    1));

            alarmTrap.setLevels(levels);
            BedwarsGlobals.upgrades.add(alarmTrap);
        }
        {
            final BedwarsUpgrade miningFatigueTrap = new BedwarsUpgrade("mining-fatigue-trap", true, true);
            final Set<UpgradeLevel> levels = new HashSet<>();

            levels.add(new UpgradeLevelImpl(
                    miningFatigueTrap,
                    1,
                    UpgradeTriggerHandlerType.MINING_FATIGUE_TRAP.getId(),
                    ItemBuilder.create(ItemType.WOODEN_PICKAXE),
                    optionalIron.get(),
                    1,
                    8,
                    1));

            miningFatigueTrap.setLevels(levels);
            BedwarsGlobals.upgrades.add(miningFatigueTrap);
        }

        return true;
    }

    /**
     * Returns null when the chosen name is not registered. For example, with layoutName "normal"
     * and bedrockLayoutName "EQUALLY", every player gets the layout registered as "normal".
     */
    @Nullable
    public static UpgradeShopLayout getLayout(final Player player) {
        String configName = layoutName;

        // The string test runs first, so isBedrockPlayer is only called when a separate Bedrock
        // layout is configured.
        if (!bedrockLayoutName.equalsIgnoreCase("equally") && Helper.get().isBedrockPlayer(player))
            configName = bedrockLayoutName;

        final Optional<Registries.RegistryEntry<UpgradeShopLayout>> optional = Registries.upgradeLayouts.find(configName);

        return optional.isPresent() ? optional.get().get() : null;
    }
}
