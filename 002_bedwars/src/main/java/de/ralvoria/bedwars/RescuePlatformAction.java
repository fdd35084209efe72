/*
 * Places a temporary disk of blocks at an offset from the player when the rescue platform item is
 * used, registering each block as placed in the arena. onUse rejects positions outside the world's
 * height range, and it also rejects cases where nothing could be placed; in both cases it stops
 * before the item is taken. Otherwise it grants the achievement, plays the sound and consumes the
 * item. If autobreak is enabled, a delayed task later starts a repeating task that deletes the
 * blocks one at a time; otherwise the action stops at once. The task field always holds the
 * current task so handleStop can cancel it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.VarParticle;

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

public class RescuePlatformAction extends SpecialItemAction {
	
	/**
	 * Reassigned from the delayed starter task to the repeating removal task once that begins.
	 */
	private BukkitTask task;
	
	public RescuePlatformAction(PlayerUseSpecialItemEvent e) {
		super(e);
	}
	
	@Override
	public void onUse(PlayerUseSpecialItemEvent e) {
		final Player player = e.getPlayer();
		final Arena2 arena = (Arena2) e.getArena().getNative();
		
		Location loc = player.getLocation().clone();
		final World world = loc.getWorld();
		
		if (loc.getY() < ParseUtil.getMinHeight(world) || loc.getY() >= world.getMaxHeight()) {
			stop();
			return;
		}
		
		// add mutates the cloned loc, so the platform sits at the player's block position plus the
		// configured Y offset.
		final List<Block> platformBlocks = buildPlatform(
				arena,
				loc.add(0, ConfigValue.rescueplatform_y_difference, 0),
				ConfigValue.rescueplatform_material,
				ConfigValue.rescueplatform_width
		);
		
		if (platformBlocks.size() == 0) {
			stop();
			return;
		}
		
		PlayerAchievementsData.withAchievements(player, achievements -> achievements.earn(DefaultPlayerAchievement.USE_RESCUE_PLATFORM));
		SoundType.EXTRAITEM_RESCUEPLATFORM_USE.playTo(player);

		// Reached only when at least one block was placed, so failed uses keep the item.
		takeItem();

		if (ConfigValue.rescueplatform_autobreak_enabled) {
			task = new BukkitRunnable() {
				@Override
				public void run() {
					// Autobreak delay is configured in seconds; multiplying by 20 gives ticks.
					scheduleAutobreak(arena, platformBlocks);
				}
			}.runTaskLater(MBedwars.getInstance(), ConfigValue.rescueplatform_autobreak_time * 20);
		}else
			stop();
	}
	
	@Override
	public void handleStop() {
		if (task != null)
			task.cancel();
	}

	/**
	 * Every 5 ticks one random remaining block is taken from the list, which is mutated in place,
	 * and the action stops once it is empty.
	 */
	private void scheduleAutobreak(Arena2 arena, List<Block> blocks) {
		task = new BukkitRunnable() {
			@Override
			public void run() {
				if (blocks.size() == 0) {
					stop();
					return;
				}

				final Block block = blocks.remove(ThreadLocalRandom.current().nextInt(blocks.size()));

				// A block already changed to another material is still dropped from the list, but
				// it is neither cleared nor unregistered.
				if (ConfigValue.rescueplatform_material.matches(block)) {
					block.setType(Material.AIR);
					arena.removePlacedBlock(block);

					BedwarsGlobals.getUpgradeLocationlSelectManager().execute(() -> {
						// spawn particle effect
						VarParticle.newDyedParticle(Color.GREEN)
								.play(block.getLocation().add(.5, .5, .5));

						// play sound
						SoundType.EXTRAITEM_RESCUEPLATFORM_AUTOBREAK.play(
								block.getLocation()
						);
					});
				}
			}
		}.runTaskTimer(MBedwars.getInstance(), 5, 5);
	}

	/**
	 * Fills the block positions whose squared horizontal distance from the centre is at most width
	 * squared. For width 2 the limit is 4, so an offset of (2,0) is in and (2,1), at 5, is out,
	 * giving 13 cells; width 0 gives only the centre.
	 */
	private static List<Block> buildPlatform(Arena2 arena, Location loc, PersistentBlockData material, int width) {
		final List<Block> blocks = new ArrayList<>();
		final int midX = loc.getBlockX();
		final int midY = loc.getBlockY();
		final int midZ = loc.getBlockZ();

		final int treshold = width * width;

		for (int x = midX - width; x <= midX + width; x++) {
			for (int z = midZ - width; z <= midZ + width; z++) {
				final int dist = (midX - x) * (midX - x) + (midZ - z) * (midZ - z);

				if (dist <= treshold) {
					final Location target = new Location(loc.getWorld(), x, midY, z);
					final Block block = target.getBlock();

					// it is a possible platform block!
					if (block.getType() == Material.AIR && arena.isInside(target)) {
						material.place(block, true);
						arena.addPlacedBlock(block);
						blocks.add(block);
					}
				}
			}
		}

		return blocks;
	}
	
}
