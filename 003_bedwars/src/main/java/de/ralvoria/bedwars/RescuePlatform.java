/*
 * Builds a platform of the configured material and width at the player's position shifted by the
 * configured height difference, then consumes the item. If auto-break is enabled, a delayed task
 * starts a 5-tick timer that takes one random platform block per run and turns it to air if it
 * still has the platform material, calling done once the list is empty. The task field always
 * holds the current delayed or repeating task, so cleanup cancels whichever one is active.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.VarParticle;
import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.blockdata.BlockData;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class RescuePlatform extends ExtraItemAction {

    private BukkitTask task;

    @Override
    public void onUse(PlayerUseExtraItemEvent data) {
        Player player = data.getPlayer();
        Arena2 arena = (Arena2) data.getArena();

        final Location center = player.getLocation().clone();

        // Outside the world's height range nothing is placed and the item is kept.
        if (center.getY() < 0 || center.getY() >= arena.getWorld().getMaxHeight()) {
            done();
            return;
        }

        // spawn platform
        center.add(0, ConfigValue.rescueplatform_y_difference, 0);

        final List<Block> blocks = arena.placePlatform(center, ConfigValue.rescueplatform_material, ConfigValue.rescueplatform_width);

        // If placePlatform returned no blocks, the item ends without being consumed.
        if (blocks.size() == 0) {
            done();
            return;
        }

        PlayerAchievements.get(player, achievements -> achievements.earn(DefaultPlayerAchievement.USE_RESCUE_PLATFORM));

        SoundEffects.EXTRAITEM_RESCUEPLATFORM_USE.play(player);
        consumeItem();

        if (ConfigValue.rescueplatform_autobreak_enabled) {
        	task = new BukkitRunnable() {

                @Override
                public void run() {
                    scheduleAutoBreak(blocks);
                }
            }.runTaskLater(MBedwars.plugin, ConfigValue.rescueplatform_autobreak_time * 20);
        } else
            done();
    }

    @Override
    public void cleanup() {
        if (task != null)
            task.cancel();
    }

    /**
     * Replacing the field lets cleanup cancel this repeating task instead of the delayed one that
     * started it.
     */
    private void scheduleAutoBreak(List<Block> blocks) {
        task = new BukkitRunnable() {

            @Override
            public void run() {
                if (blocks.size() == 0) {
                    done();
                    return;
                }

                // Removing the block from the list means each block is checked only once; blocks
                // already changed to another material are dropped without being touched. For a
                // 9-block platform, nine runs 5 ticks apart empty the list and a tenth run calls
                // done.
                Block block = blocks.remove(BedwarsUtil.RAND.nextInt(blocks.size()));

                if (BlockData.fromBlock(block).isSimilarTo(ConfigValue.rescueplatform_material)) {
                    block.setType(Material.AIR);

                    // green particles
                    VarParticle.PARTICLE_COLOURED.play(block.getWorld(), block.getLocation().add(0.5, 0.5, 0.5), Color.GREEN);
                    // sound
                    SoundEffects.EXTRAITEM_RESCUEPLATFORM_AUTOBREAK.play(block.getLocation());
                }
            }
        }.runTaskTimer(MBedwars.plugin, 5, 5);
    }

}
