/*
 * Holds two global fields and loads and saves each achievement's enabled flag in a YAML file. load
 * reads the file, or creates it when it is missing after importing the legacy file if one exists.
 * It applies the flags to the registered achievements and scans all shop pages for the best bow
 * item. The file is written back only when it could be read, which adds any registered achievement
 * that is missing from it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.product.ItemShopProduct;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.api.player.PlayerAchievement;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class BedwarsState {

    // best bow offered in the shop, determined on load
    public static ShopItem bestBowItem = null;

    // while set, InteractAtEntityListener leaves interact-at-entity events alone
    public static boolean ignoreInteractAtEntity = false;

    public static void load() {
        // Without the file, the defaults plus anything the importer applied are written straight
        // away, and loading ends here.
        if(!DataFiles.achievementsFile.exists()) {
            // import old file
            if(DataFiles.legacyAchievementsFile.exists())
                AchievementConfigImporter.importAchievements();

            save();
            return;
        }

        final FileConfiguration config = new YamlConfiguration();
        boolean readable = true;

        try (Reader reader = Files.newBufferedReader(DataFiles.achievementsFile.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (Exception e) {
            // A failed read leaves the config empty and the file untouched, so the user's
            // settings in it are not lost.
            e.printStackTrace();
            readable = false;
        }

        // Ids with no registered achievement are ignored, and a section that lacks enabled counts
        // as true.
        for(String id: config.getKeys(false)) {
            final PlayerAchievement achiev = Registries.achievements.find(id).orElse(null);

            if(achiev == null)
                continue;

            achiev.setEnabled(config.getConfigurationSection(id).getBoolean("enabled", true));
        }

        // find the best bow
        double bowScore = 0.0;
        int bowEnch = 0;

        for(ShopPage page: Registries.shopPages.getValues()) {
            for(ShopItem item: page.getItems()) {
                for(ShopProduct prod: item.getProducts()) {
                    if(!(prod instanceof ItemShopProduct))
                        continue;

                    for(ItemStack stack: ((ItemShopProduct) prod).getItemStacks()) {
                        if(stack.getType() != Material.BOW)
                            continue;

                        // Enchantment levels are summed, so Power 2 plus Punch 1 counts as 3.
                        final int enchants = stack.getEnchantments().values().stream()
                                .reduce(0, Integer::sum);
                        final double score = ServerVersion.getNms().getItemDamage(stack);

                        // A higher score wins. On equal scores, a bow with as many or more
                        // enchantment levels wins, so a later equal bow replaces an earlier one: a
                        // 2.0 bow with 1 level is replaced by a 2.0 bow with 3 levels.
                        if(bowScore < score || (bowScore == score && enchants >= bowEnch)) {
                            bowEnch = enchants;
                            bowScore = score;
                            bestBowItem = item;
                        }
                    }
                }
            }
        }

        if(readable)
            save();
    }

    public static void save() {
        final FileConfiguration config = new YamlConfiguration();

        // Each registered achievement gets a section keyed by its id that holds only the enabled
        // flag.
        for(PlayerAchievement achiev: Registries.achievements.getValues()) {
            final ConfigurationSection section = config.createSection(achiev.getId());

            section.set("enabled", achiev.isEnabled());
        }

        try (Writer writer = Files.newBufferedWriter(DataFiles.achievementsFile.toPath(), StandardCharsets.UTF_8)) {
            writer.write(config.saveToString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
