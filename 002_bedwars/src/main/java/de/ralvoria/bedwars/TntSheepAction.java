/*
 * Spawns a weak, team-coloured sheep carrying primed TNT next to the clicked block face, and
 * steers it toward the nearest enemy. onUse must set arena and team before spawning, because the
 * sheep's colour and its target search read those fields. The sheep is then driven by a task that
 * repeats every 10 ticks. The action stops once the sheep is no longer valid, and handleStop
 * removes the sheep and cancels that task.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TntSheepAction extends SpecialItemAction {
	
	/**
	 * Stored as metadata on the TNT so other code can tell sheep TNT apart from ordinary TNT.
	 */
	public static final String TNT_SHEEP_KEY = "mbedwars:tnt_sheep";
	
	private Arena2 arena;
	private Team team;
	private Sheep sheep;
	private BukkitTask task;
	
	public TntSheepAction(PlayerUseSpecialItemEvent e) {
		super(e);
	}
	
	@Override
	public void onUse(PlayerUseSpecialItemEvent e) {
		final Player player = e.getPlayer();
		final Block block = e.getClickedBlock();
		final BlockFace face = e.getClickedBlockFace();
		
		// Without a clicked block there is no spawn position; the action stops and the item is
		// kept.
		if (block == null) {
			stop();
			return;
		}
		
		this.arena = (Arena2) e.getArena().getNative();
		this.team = this.arena.getPlayerTeam(player);
		
		PlayerAchievementsData.withAchievements(player, achievements -> achievements.earn(DefaultPlayerAchievement.USE_TNT_SHEEP));
		
		takeItem();
		
		// spawn sheep
		final Location loc = block.getLocation();
		
		// The spawn point is the neighbouring block on the clicked face; clicking a top face (modY
		// 1) spawns the sheep one block above.
		spawnTntSheep(new Location(
				loc.getWorld(),
				loc.getX() + (double) face.getModX(),
				loc.getY() + (double) face.getModY(),
				loc.getZ() + (double) face.getModZ()
		), player);
	}
	
	@Override
	public void handleStop() {
		// The sheep is null when onUse stopped early, and the task is unset then too, so this
		// guard also keeps task.cancel from running on null.
		if (this.sheep == null)
			return;
		
		this.sheep.remove();
		this.task.cancel();
	}
	
	private void spawnTntSheep(Location loc, Player player) {
		this.sheep = (Sheep) loc.getWorld().spawnEntity(loc, EntityType.SHEEP);
		this.sheep.setMaxHealth(5);
		this.sheep.setHealth(5);
		this.sheep.setColor(this.team.getDyeColor());
		
		// speed and follow range
		VersionAdapter.getServerInfo().setSpeed(this.sheep, ConfigValue.tntsheep_speed);
		VersionAdapter.getServerInfo().setFollowRange(this.sheep, 50);
		
		// the sheep drops nothing when it dies
		EntityDeathHandler.markRemoveDrops(this.sheep);
		
		// make companion of player
		BedwarsGlobals.setCompanionOwner(this.sheep, player);
		
		// spawn primed tnt
		final TNTPrimed tnt = (TNTPrimed) loc.getWorld().spawnEntity(loc, EntityType.PRIMED_TNT);
		tnt.setMetadata(TNT_SHEEP_KEY, new FixedMetadataValue(MBedwars.getInstance(), true));
		// The fuse time is configured in seconds; 3.5 becomes 70 ticks.
		tnt.setFuseTicks((int) (ConfigValue.tntsheep_fuse_time * 20f));
		tnt.setYield(5f);
		
		BedwarsGlobals.setCompanionOwner(tnt, player);
		
		// With the TNT riding the sheep, the explosion happens wherever the sheep has walked.
		this.sheep.setPassenger(tnt);

		SoundType.EXTRAITEM_TNTSHEEP_FUSE.play(loc);
		
		// schedule task
		this.task = new BukkitRunnable() {
			@Override
			public void run() {
				updateSheep();
			}
		}.runTaskTimer(MBedwars.getInstance(), 0l, 10l);
	}
	
	private void updateSheep() {
		if (!this.sheep.isValid()) {
			stop();
			return;
		}
		
		// find target
		final Player target = ParseUtil.findNearestEnemy(this.arena, this.sheep.getLocation(), this.team);
		
		// With no enemy found, the sheep keeps its current path and the search repeats on the next
		// run.
		if (target == null)
			return;
		
		// move to target
		VersionAdapter.getServerInfo().followPlayer(this.sheep, target);
	}
	
}
