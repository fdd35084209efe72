/*
 * Imports four kinds of legacy data into the per-world storages obtained through WorldUtil.get:
 * holograms, stats holograms, join arena signs and ranking signs. Each category is loaded up front
 * and skipped as a whole when its loader yields null. Otherwise it is converted item by item. An
 * item whose world is not loaded, whose type is unknown or whose block is no sign is skipped and
 * only counted. Once any item has been converted, every storage in Registries.worlds is saved at
 * the end.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.JoinArenaSignBlock;
import de.ralvoria.bedwars.api.world.block.RankingSignBlock;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.game.IEntity;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.game.location.XYZW;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

public class LegacyDataConverter {

    public static void run() {
        final List<IEntity> legacyHolograms = LegacyHologramStorage.loadLegacyHolographics();
        final List<XYZW> legacyStatsHolograms = LegacyHologramStorage.loadLegacyHolograms();
        final Map<XYZW, String> legacySigns = LegacySignStorage.loadLegacySigns();
        final Map<XYZW, Integer> legacyRankingSigns = LegacySignStorage.loadLegacyStatsSigns();
        // converted is reset per category, so each log line counts only that category. saveAfter
        // stays true once any category has converted an item.
        int converted = 0;
        boolean saveAfter = false;

        // convert legacy holograms
        if (legacyHolograms != null) {
            Logger.info("Converting legacy holograms...");

            converted = 0;

            for (IEntity ce : legacyHolograms) {
                // The location keeps the legacy yaw and pitch. Items whose world is not loaded
                // under the stored name are skipped and end up in the skipped count.
                final World world = Bukkit.getWorld(ce.loc.getWorldString());
                final XYZYP location = new XYZYP(ce.loc.getX(), ce.loc.getY(), ce.loc.getZ(), ce.loc.yaw, ce.loc.pitch);

                if (world == null)
                    continue;

                final WorldUtil worldUtil = WorldUtil.get(world);

                // Only Dealer, UpgradeDealer, TeamSelect and Hub map to controller types. Any
                // other legacy type reaches the final continue and is neither converted nor saved.
                if (ce.type == IEntity.IEntityType.Dealer)
                    worldUtil.spawnHologram(HologramControllerType.DEALER, location.toLocation(world));
                else if (ce.type == IEntity.IEntityType.UpgradeDealer)
                    worldUtil.spawnHologram(HologramControllerType.UPGRADE_DEALER, location.toLocation(world));
                else if (ce.type == IEntity.IEntityType.TeamSelect) {
                    // The controller is cast to the class matching the requested controller type.
                    // param[0] is expected to hold a legacy Team, which convert turns into the
                    // current team type.
                    final TeamSelectorHologramController controller = (TeamSelectorHologramController) worldUtil.spawnHologram(HologramControllerType.TEAM_SELECTOR, location.toLocation(world)).getController();

                    controller.setTeam(((Team) ce.param[0]).convert());
                    controller.applyProperties();
                } else if (ce.type == IEntity.IEntityType.Hub) {
                    final ArenasGuiHologramController controller = (ArenasGuiHologramController) worldUtil.spawnHologram(HologramControllerType.ARENASGUI_OPENER, location.toLocation(world)).getController();
                    // param[0] selects how a Hub was defined: 0 means by team layout, with
                    // param[1] teams and param[2] players per team; 1 means by arena name in
                    // param[1]. Any other value keeps just the prefix as name and sets no
                    // condition text, yet still counts as converted.
                    final int type = (int) ce.param[0];

                    controller.setLayoutId("default_basic");
                    controller.setName(Config2.lobbyvillager_prefix);

                    // Example: param[1]=4 and param[2]=2 append 4x2 to the prefix and give the
                    // condition [teams=4&players_per_team=2].
                    if (type == 0) {
                        controller.setName(controller.getName() + ce.param[1] + "x" + ce.param[2]);
                        controller.setConditionText("[teams=" + ce.param[1] + "&players_per_team=" + ce.param[2] + "]");
                    } else if (type == 1) {
                        controller.setName(controller.getName() + ce.param[1]);
                        // Double quotes in the arena name are escaped with a backslash so the name
                        // stays inside the condition text: a name such as my"arena gives
                        // [name=my\"arena].
                        controller.setConditionText("[name=" + ((String) ce.param[1]).replace("\"", "\\\"") + "]");
                    }

                    controller.applyProperties();
                } else
                    continue;

                saveAfter = true;
                converted += 1;
            }

            // The skipped figure is the list size minus converted, so it covers missing worlds and
            // unknown types alike.
            Logger.log("Converted " + converted + " legacy holograms, skipped " + (legacyHolograms.size() - converted));
        }

        // convert legacy stats holograms
        if (legacyStatsHolograms != null) {
            Logger.info("Converting legacy stats holograms...");

            converted = 0;

            for (XYZW ce : legacyStatsHolograms) {
                final World world = Bukkit.getWorld(ce.getWorldString());
                // Stats holograms carry no yaw or pitch, so the three-argument location is used.
                final XYZYP location = new XYZYP(ce.getX(), ce.getY(), ce.getZ());

                if (world == null)
                    continue;

                // Uses the storage for this world, as the other categories do.
                final WorldUtil worldUtil = WorldUtil.get(world);

                worldUtil.spawnHologram(HologramControllerType.STATS_HOLO, location.toLocation(world));

                saveAfter = true;
                converted += 1;
            }

            Logger.log("Converted " + converted + " legacy stats holograms, skipped " + (legacyStatsHolograms.size() - converted));
        }

        // convert join arena signs
        if (legacySigns != null) {
            Logger.info("Converting legacy join arena signs...");

            converted = 0;

            for (Entry<XYZW, String> entry : legacySigns.entrySet()) {
                final World world = Bukkit.getWorld(entry.getKey().getWorldString());

                if (world == null)
                    continue;

                final Block block = world.getBlockAt((int) entry.getKey().getX(), (int) entry.getKey().getY(), (int) entry.getKey().getZ());

                // Only positions that still hold a sign are converted; anything else counts as
                // skipped.
                if (!BlockHelper.isSign(block))
                    continue;

                final JoinArenaSignBlock jasb = (JoinArenaSignBlock) WorldUtil.get(world)
                        .addBlock(BlockType.JOIN_ARENA_SIGN, block);

                // A null result from addBlock means the sign was not added. It is counted as
                // skipped without setting its arena name.
                if (jasb == null)
                    continue;

                jasb.setArenaName(entry.getValue());
                jasb.update();

                saveAfter = true;
                converted += 1;
            }

            Logger.log("Converted " + converted + " legacy join arena signs, skipped " + (legacySigns.size() - converted));
        }

        // convert ranking signs
        if (legacyRankingSigns != null) {
            Logger.info("Converting legacy ranking signs...");

            converted = 0;

            for (Entry<XYZW, Integer> entry : legacyRankingSigns.entrySet()) {
                final World world = Bukkit.getWorld(entry.getKey().getWorldString());

                if (world == null)
                    continue;

                final Block block = world.getBlockAt((int) entry.getKey().getX(), (int) entry.getKey().getY(), (int) entry.getKey().getZ());

                if (!BlockHelper.isSign(block))
                    continue;

                final RankingSignBlock ranking = (RankingSignBlock) WorldUtil.get(world)
                        .addBlock(BlockType.RANKING_SIGN, block);

                if (ranking == null)
                    continue;

                // The stored Integer is the place this ranking sign shows. update follows
                // setPlace, as it follows setArenaName for join signs.
                ranking.setPlace((int) entry.getValue());
                ranking.update();

                saveAfter = true;
                converted += 1;
            }

            Logger.log("Converted " + converted + " legacy ranking signs, skipped " + (legacyRankingSigns.size() - converted));
        }

        // save all world storages if anything was converted
        if (saveAfter) {
            // saveNow is called on every registered world storage, including ones this run did not
            // touch, instead of relying on delayed saves.
            Registries.worlds.getValues()
                    .forEach(it -> it.getStorage().saveNow());
        }
    }
}
