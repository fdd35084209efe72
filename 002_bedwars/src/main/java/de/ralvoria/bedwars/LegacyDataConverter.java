/*
 * Migrates four kinds of legacy data into the per-world special block storages: holograms tied to
 * entities, stats holograms, join-arena signs and ranking signs. run loads every source first,
 * then converts each source that is not null in its own section. Each section counts its successes
 * and logs converted against skipped, where skipped is the source size minus the successes.
 * Entries in unloaded worlds, at positions that are no longer signs, or that the storage refuses
 * are skipped. If anything was converted, every registered world storage is saved at once instead
 * of waiting for the delayed save.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.JoinArenaSignBlock;
import de.ralvoria.bedwars.api.world.block.RankingSignBlock;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.IEntity;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.game.location.XYZW;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

public class LegacyDataConverter {

    public static void run(){
        final List<IEntity> entities = HologramStorage.loadEntities();
        final List<XYZW> statsHolograms = HologramStorage.loadHolograms();
        final Map<XYZW, String> signs = SignStorage.loadSigns();
        final Map<XYZW, Integer> rankingSigns = SignStorage.loadStatsSigns();
        // A running total across all sections, used only to decide whether the final save happens.
        int converted = 0;

        // deal with IEntity stuff (hub, team slector, ect.)
        if(entities != null){
            ConsoleLogger.log("Converting legacy holograms...");

            int done = 0;

            for(IEntity entity : entities){
                // If the entity's world is not loaded, the entry is skipped and counted as
                // skipped.
                final World world = Bukkit.getWorld(entity.loc.world);
                // Yaw and pitch are carried over so the spawned hologram faces the same way as the
                // old entity.
                final XYZYP loc = new XYZYP(entity.loc.x, entity.loc.y, entity.loc.z, entity.loc.yaw, entity.loc.pitch);

                if(world == null)
                    continue;

                final WorldSpecialBlockStorage storage = WorldSpecialBlockStorage.forWorld(world);

                if(entity.type == IEntity.IEntityType.Dealer){
                    storage.spawnHologram(HologramControllerType.DEALER, loc.toLocation(world));
                }else if(entity.type == IEntity.IEntityType.UpgradeDealer){
                    storage.spawnHologram(HologramControllerType.UPGRADE_DEALER, loc.toLocation(world));
                }else if(entity.type == IEntity.IEntityType.TeamSelect){
                    // The spawned controller is cast to its team-selector type, given the
                    // converted team from param[0], and then applyProperties is called so the new
                    // team takes effect.
                    final TeamSelectorHologramController controller = (TeamSelectorHologramController) storage.spawnHologram(HologramControllerType.TEAM_SELECTOR, loc.toLocation(world)).getController();
                    controller.setTeam(((Team) entity.param[0]).convert());
                    controller.applyProperties();
                }else if(entity.type == IEntity.IEntityType.Hub){
                    final ArenasGuiController controller = (ArenasGuiController) storage.spawnHologram(HologramControllerType.ARENASGUI_OPENER, loc.toLocation(world)).getController();
                    // param[0] picks the filter. With 0, param[1] and param[2] are the team count
                    // and players per team: values 4 and 2 give the name prefix + "4x2" and the
                    // filter "[teams=4&players_per_team=2]". With 1, param[1] is an arena name.
                    // Any other value keeps only the prefix name and sets no filter.
                    final int type = (int) entity.param[0];

                    controller.setLayoutName("default_basic");
                    controller.setName(ConfigValue.lobbyvillager_prefix);

                    if(type == 0){
                        controller.setName(controller.getName() + entity.param[1] + "x" + entity.param[2]);
                        controller.setArenaFilter("[teams=" + entity.param[1] + "&players_per_team=" + entity.param[2] + "]");
                    }else if(type == 1){
                        controller.setName(controller.getName() + entity.param[1]);
                        // Double quotes in the arena name are escaped with a backslash before
                        // being placed in the filter, so a"b becomes a\"b.
                        controller.setArenaFilter("[name=" + ((String) entity.param[1]).replace("\"", "\\\"") + "]");
                    }

                    controller.applyProperties();
                }else{
                    // This decrement cancels the increment below, so entities of unknown type end
                    // up counted as skipped.
                    done--;
                }

                done++;
            }

            converted += done;

            ConsoleLogger.logResult("Converted " + done + " legacy holograms, skipped " + (entities.size() - done));
        }

        // deal with hololist (stats holograms)
        if(statsHolograms != null){
            ConsoleLogger.log("Converting legacy stats holograms...");

            int done = 0;

            for(XYZW xyzw : statsHolograms){
                final World world = Bukkit.getWorld(xyzw.world);
                // Legacy stats holograms store only a position, so no rotation is passed.
                final XYZYP loc = new XYZYP(xyzw.x, xyzw.y, xyzw.z);

                if(world == null)
                    continue;

                // Unlike the other sections, the storage is read straight from the registry rather
                // than through forWorld.
                final WorldSpecialBlockStorage storage = Registries.worldStorages.get(world.getName()).get();

                storage.spawnHologram(HologramControllerType.STATS_HOLO, loc.toLocation(world));
                done++;
            }

            converted += done;

            ConsoleLogger.logResult("Converted " + done + " legacy stats holograms, skipped " + (statsHolograms.size() - done));
        }

        // deal with signs (join arena)
        if(signs != null){
            ConsoleLogger.log("Converting legacy join arena signs...");

            int done = 0;

            for(Map.Entry<XYZW, String> entry : signs.entrySet()){
                final World world = Bukkit.getWorld(entry.getKey().world);
                if(world == null)
                    continue;

                // The stored coordinates are cast to int, which truncates toward zero. The block
                // there must still be a sign, otherwise the entry is skipped.
                final Block block = world.getBlockAt((int) entry.getKey().x, (int) entry.getKey().y, (int) entry.getKey().z);
                if(!BlockUtils.isSign(block))
                    continue;

                final WorldSpecialBlockStorage storage = WorldSpecialBlockStorage.forWorld(world);
                // A null result means the storage did not accept the block, and the sign is
                // counted as skipped.
                final JoinArenaSignBlock signBlock = (JoinArenaSignBlock) storage.addBlock(BlockType.JOIN_ARENA_SIGN, block);

                if(signBlock == null)
                    continue;

                // The sign is bound to the legacy arena name, and update redraws it immediately.
                signBlock.setArenaName(entry.getValue());
                signBlock.update();
                done++;
            }

            converted += done;

            ConsoleLogger.logResult("Converted " + done + " legacy join arena signs, skipped " + (signs.size() - done));
        }

        // deal with signs (ranking)
        if(rankingSigns != null){
            ConsoleLogger.log("Converting legacy ranking signs...");

            int done = 0;

            for(Map.Entry<XYZW, Integer> entry : rankingSigns.entrySet()){
                final World world = Bukkit.getWorld(entry.getKey().world);
                if(world == null)
                    continue;

                final Block block = world.getBlockAt((int) entry.getKey().x, (int) entry.getKey().y, (int) entry.getKey().z);
                if(!BlockUtils.isSign(block))
                    continue;

                final WorldSpecialBlockStorage storage = WorldSpecialBlockStorage.forWorld(world);
                final RankingSignBlock signBlock = (RankingSignBlock) storage.addBlock(BlockType.RANKING_SIGN, block);

                if(signBlock == null)
                    continue;

                // The legacy integer becomes the ranking place this sign shows.
                signBlock.setPlace(entry.getValue());
                signBlock.update();
                done++;
            }

            converted += done;

            ConsoleLogger.logResult("Converted " + done + " legacy ranking signs, skipped " + (rankingSigns.size() - done));
        }

        // saveNow is called on every registered world storage, including those this run did not
        // change.
        if(converted >= 1){
            // save everything
            Registries.worldStorages.getAll().forEach(storage -> storage.getFileStorage().saveNow());
        }
    }
}
