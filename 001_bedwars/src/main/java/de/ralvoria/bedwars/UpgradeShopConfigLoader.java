/*
 * Builds one upgrade per registered trigger handler, fills their levels from the legacy file's
 * level-N trees and their upgrade-X children, and stores the upgrades that got at least one valid
 * level. Each level gets its trigger handler, a duration derived from the handler type, and icon,
 * price and value settings parsed from its options. Invalid entries are logged and skipped, not
 * fatal. getHandlerDuration and resolveUpgradeAlias are the shared lookups used while parsing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Legacy migration: reads the old upgrade shop file into Registries.upgrades and deletes that
 * file once the upgrades have been registered.
 */
@Deprecated
public class UpgradeShopConfigLoader {

    public static void loadUpgradeShopConfig() {
        final ConfigManager cm = new ConfigManager(DataFiles.legacyUpgradeShopFile, false);

        // The registry is emptied even when no legacy file exists, so the call leaves no upgrades
        // in that case.
        Registries.upgrades.clear();

        if (!cm.exists())
            return;

        cm.load();

        final String designStr = cm.getConfigString("design");

        // design
        if (designStr != null) {
            // ID based
            if (NumberFormatter.isInt(designStr)) {
                // Only 1 selects the HYPIXEL layout, other numbers keep the current name.
                final int designId = Integer.parseInt(designStr);

                if (designId == 1)
                    ChatColors.layoutName = UpgradeShopLayoutType.HYPIXEL.getLayout().getName();
            } else {
                // String based
                ChatColors.layoutName = designStr;
            }
        }

        // Set only when the legacy file exists, regardless of its contents.
        ChatColors.maxTrapsQueueable = 1;

        // load upgrade shop
        final Map<UpgradeImpl, Set<UpgradeLevelImpl>> upgradeMap = new IdentityHashMap<>();

        for (Registries.RegistryEntry<UpgradeTriggerHandler> entry: Registries.upgradeTriggers.getValues()) {
            final UpgradeTriggerHandler handler = entry.get();
            // Both flags are taken from isTrap. The IdentityHashMap keys each upgrade by
            // reference, one per trigger handler.
            final UpgradeImpl up = new UpgradeImpl(handler.getId(), handler.isTrap(), handler.isTrap());

            upgradeMap.put(up, new HashSet<>());
        }

        for (Tree upgradesTree: cm.getRootTree().getTreeChilds()) {
            if (!upgradesTree.getName().startsWith("level-"))
                continue;

            // level
            final String levelStr = upgradesTree.getName().replaceFirst("level-", "");

            if (!NumberFormatter.isInt(levelStr)) {
                Logger.warn("There is an issue with the upgrade at level '" + levelStr + "': Level is not a number", "UpgradeShop");
                continue;
            }

            final int level = Integer.parseInt(levelStr);

            for (Tree upgradeTree: upgradesTree.getTreeChilds()) {

                // upgrade
                String upgradeStr = upgradeTree.getName().replaceFirst("upgrade-", "");

                // For example, "upgrade-team_sword_damage" becomes the SHARPNESS handler id. Names
                // that are not aliases pass through unchanged.
                upgradeStr = resolveUpgradeAlias(upgradeStr);

                // get upgrade
                Upgrade upgrade = null;

                // Linear, case-insensitive match against the handler ids used to build the
                // upgrades.
                for (Map.Entry<UpgradeImpl, Set<UpgradeLevelImpl>> entry: upgradeMap.entrySet()) {
                    if (entry.getKey().getId().equalsIgnoreCase(upgradeStr)) {
                        upgrade = entry.getKey();
                        break;
                    }
                }

                if (upgrade == null) {
                    Logger.warn("Failed to update '" + upgradeStr + "' at level '" + level + "' from .cm2 to .yml", "UpgradeShop");
                    continue;
                } else if (level > 1 && upgrade.isRepeatable())
                    continue;

                final UpgradeLevelImpl upgradeLevel = new UpgradeLevelImpl(upgrade, level);

                // find handler
                final Optional<Registries.RegistryEntry<UpgradeTriggerHandler>> handlerOptional = Registries.upgradeTriggers.find(resolveUpgradeAlias(upgradeStr));
                final UpgradeTriggerHandler handler = handlerOptional.isPresent() ? handlerOptional.get().get() : null;

                if (handler == null) {
                    Logger.warn("Failed to find upgrade handler for \"" + upgradeStr + "\". Skipping.", "UpgradeShop");
                    continue;
                }

                upgradeLevel.setTriggerHandlerId(handler.getId());

                // duration
                upgradeLevel.setDuration(getHandlerDuration(handler.getType()));

                // config options
                for (Config option: upgradeTree.getChilds()) {
                    // Only plain key-value entries count. Nested trees under an upgrade are
                    // ignored.
                    if (option.getType() != Config.TYPE_CONFIG)
                        continue;

                    final String key = option.getName().toLowerCase();
                    final String value = option.getValue();

                    // Unknown keys are ignored. A value that fails to parse logs a warning and
                    // leaves that setting unset.
                    switch (key) {
                        // icon
                        case "icon":
                            final ItemStack item = ItemUtils.parseItem(value);

                            if (item == null) {
                                Logger.warn("There is an issue with the upgrade '" + upgrade.getId().toLowerCase() + "' at level '" + level + "': Value of 'icon' isn't valid a material", "UpgradeShop");
                                break;
                            }

                            upgradeLevel.setIcon(item);
                            break;

                        // price-type
                        case "price-type":
                            final Optional<? extends DropType> dropTypeOptional = Registries.dropTypes.find(value);

                            if (!dropTypeOptional.isPresent()) {
                                Logger.warn("There is an issue with the upgrade '" + upgrade.getId().toLowerCase() + "' at level '" + level + "': Value of 'price-type' isn't a valid spawner", "UpgradeShop");
                                break;
                            }

                            upgradeLevel.setPriceDropType(dropTypeOptional.get());
                            break;

                        // price-amount
                        case "price-amount":
                            if (!NumberFormatter.isInt(value)) {
                                Logger.warn("There is an issue with the upgrade '" + upgrade.getId().toLowerCase() + "' at level '" + level + "': Value of 'price-amount' isn't a number", "UpgradeShop");
                                break;
                            }

                            upgradeLevel.setRegularPriceAmount(Integer.parseInt(value));
                            break;

                        // value
                        case "value":
                            if (!NumberFormatter.isDouble(value)) {
                                Logger.warn("There is an issue with the upgrade '" + upgrade.getId().toLowerCase() + "' at level '" + level + "': Wrong value. Must be a double", "UpgradeShop");
                                break;
                            }

                            upgradeLevel.setAmplifier(Double.parseDouble(value));
                            break;
                    }
                }

                // check for valid format
                boolean isValid = true;

                // icon and price-type are required. price-amount and value may be missing without
                // rejecting the level.
                if (upgradeLevel.getIcon() == null) {
                    Logger.warn("There is an issue with the upgrade '" + upgrade.getId().toLowerCase() + "' at level '" + level + "': Missing config 'icon'", "UpgradeShop");
                    isValid = false;
                }

                if (upgradeLevel.getPriceDropType() == null) {
                    Logger.warn("There is an issue with the upgrade '" + upgrade.getId().toLowerCase() + "' at level '" + level + "': Missing config 'price-type'", "UpgradeShop");
                    isValid = false;
                }

                if (isValid)
                    upgradeMap.get(upgrade).add(upgradeLevel);
            }
        }

        // build
        for (Map.Entry<UpgradeImpl, Set<UpgradeLevelImpl>> entry: upgradeMap.entrySet()) {
            // only register upgrades that have levels
            if (entry.getValue().isEmpty())
                continue;

            // Only upgrades with at least one level reach the registry, each with a copy of its
            // collected level set.
            entry.getKey().setLevels(new HashSet<>(entry.getValue()));

            Registries.upgrades.store(entry.getKey().getId(), entry.getKey());
        }

        // delete old config
        cm.getFile().delete();
    }

    /**
     * A null type makes the switch throw NullPointerException.
     */
    public static int getHandlerDuration(final UpgradeTriggerHandlerType type) {
        switch (type) {
            case MINING_FATIGUE_TRAP:
                return 8;

            case REGULAR_TRAP:
                return 10;
        }

        return 0;
    }

    public static String resolveUpgradeAlias(final String s) {
        // Matching ignores case. An unmatched name is returned as given, with its original case.
        switch (s.toLowerCase()) {
            // legacy upgrade names
            case "team_sword_damage": // sharpness
                return UpgradeTriggerHandlerType.SHARPNESS.getId();

            case "team_armor_resistance": // prot
                return UpgradeTriggerHandlerType.ARMOR_PROTECTION.getId();

            case "spawn_healrange": // heal
                return UpgradeTriggerHandlerType.HEAL_POOL.getId();

            case "spawn_itemspawner_multiplier": // mul spawn
                return UpgradeTriggerHandlerType.SPAWNER_MULTIPLIER.getId();

            case "spawn_enemy_miningfatique": // miner
                return UpgradeTriggerHandlerType.MINING_FATIGUE_TRAP.getId();

            case "spawn_enemy_trap":
                return UpgradeTriggerHandlerType.REGULAR_TRAP.getId();
        }

        return s;
    }
}
