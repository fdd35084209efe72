/*
 * Builds a flat disc of the configured material at a set height offset from the player. When at
 * least one block was placed, it takes one item and plays effects. With auto-break on, a delayed
 * task fires after the configured seconds. A repeating task then removes one random platform block
 * every five ticks and ends the session when none are left. Otherwise the session ends right after
 * building. The stop hook cancels whichever task is stored at that moment.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.location.IntXYZ;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class RescuePlatformItem extends ItemUseSession {

    /**
     * Holds the delayed start task first and is then replaced by the repeating break task, so
     * handleStop cancels whichever phase is active.
     */
    private BukkitTask autoBreakTask;

    public RescuePlatformItem(PlayerUseSpecialItemEvent event) {
		super(event);
	}

    @Override
    public void useItem(PlayerUseSpecialItemEvent event) {
        final Player player = event.getPlayer();
        final Arena2 arena = (Arena2) event.getArena().getNative();
        final Location location = player.getLocation().clone();
        final World world = location.getWorld();

        // Uses outside the world's height range end the session with no item taken. The check uses
        // the player's own Y, before the offset is added.
        if(location.getY() < BukkitLookup.getMinHeight(world) || location.getY() >= world.getMaxHeight()) {
            stop();
            return;
        }

        // add changes the location in place, which is why the player's location was cloned above.
        List<Block> placedBlocks = buildPlatform(player, arena, location.add(0, Config2.rescueplatform_y_difference, 0), Config2.rescueplatform_material, Config2.rescueplatform_width);

        // Nothing placed, for example because every cell was solid or building was refused: the
        // session ends and the item is kept.
        if(placedBlocks.isEmpty()) {
            stop();
            return;
        }

        PlayerAchievements.acquireForPlayer(player, achievement -> achievement.earn(DefaultPlayerAchievement.USE_RESCUE_PLATFORM));
        SoundEffects.EXTRAITEM_RESCUEPLATFORM_USE.play(player);
        takeItem();

        if(Config2.rescueplatform_autobreak_enabled) {
            // Seconds are converted to ticks at 20 per second, so 10 seconds gives a 200-tick
            // delay.
            autoBreakTask = new BukkitRunnable() {
                @Override
                public void run() {
                    scheduleAutoBreak(arena, placedBlocks);
                }
            }.runTaskLater(MBedwars.instance, Config2.rescueplatform_autobreak_time * 20);
        } else
            stop();
    }

    @Override
    public void handleStop() {
        if (autoBreakTask != null)
            autoBreakTask.cancel();
    }

    private void scheduleAutoBreak(Arena2 arena, List<Block> placedBlocks) {
        autoBreakTask = new BukkitRunnable() {
            @Override
            public void run() {
                if(placedBlocks.isEmpty()) {
                    stop();
                    return;
                }

                // Removing at a random index both picks the next block and shrinks the list, so
                // each block is visited at most once.
                Block block = placedBlocks.remove(ThreadLocalRandom.current().nextInt(placedBlocks.size()));

                // If the block no longer matches the platform material, it is only dropped from
                // the list and left untouched, and this run removes nothing.
                if(!Config2.rescueplatform_material.matches(block))
                    return;

                block.setType(Material.AIR);
                // Recorded as removed so the arena's block tracking matches the world.
                arena.trackRemovedBlock(new IntXYZ(block));

                // Particles and sound go through the async runner, after the block was already
                // cleared on the main thread.
                ServiceRegistry.asyncTaskRunner.execute(() -> {
                    VarParticle.newDyedParticle(Color.GREEN).play(block.getLocation().add(.5, .5, .5));
                    SoundEffects.EXTRAITEM_RESCUEPLATFORM_AUTOBREAK.play(block.getLocation());
                });
            }
        }.runTaskTimer(MBedwars.instance, 5, 5);
    }

    /**
     * Walks the square from -width to +width around the centre and keeps the cells whose squared
     * distance is at most width squared. For example, width 1 gives 5 cells: the centre and its
     * four neighbours, because the corners have squared distance 2, which is more than 1.
     */
    private static List<Block> buildPlatform(Player player, Arena2 arena, Location location, PersistentBlockData pblock, int width) {
        List<Block> placedBlocks = new ArrayList<>();
        int cx = location.getBlockX();
        int cy = location.getBlockY();
        int cz = location.getBlockZ();
        int radius2 = width * width;

        for(int x = cx - width; x <= cx + width; x++) {
            for(int z = cz - width; z <= cz + width; z++) {
                int dx = cx - x;
                int dz = cz - z;
                if (dx * dx + dz * dz <= radius2) {
                    final IntXYZ pos = new IntXYZ(x, cy, z);
                    final Block block = pos.getBlock(location.getWorld());

                    if (canPlaceBlock(player, block, arena)) {
                        pblock.place(block, true);
                        arena.trackPlacedBlock(pos);
                        placedBlocks.add(block);
                    }
                }
            }
        }

        return placedBlocks;
    }

    /**
     * A cell is used only if its current block is not solid and the arena allows the player to
     * build there.
     */
    private static boolean canPlaceBlock(Player player, Block block, Arena2 arena) {
        if (block.getType().isSolid())
            return false;
        if (!arena.canBuildAt(player, block, null, false, false, true))
            return false;
        return true;
    }
}
