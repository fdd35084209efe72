/*
 * Spawns a sheep in the user's team colour against the clicked block face, carrying primed TNT,
 * and steers it toward the nearest enemy. Both entities get the user as companion owner and
 * metadata markers; the sheep gets 5 health and the configured speed. A task every 10 ticks
 * retargets the sheep and ends the session once the sheep is no longer valid. Stopping removes the
 * sheep and cancels that task.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TntSheepItem extends ItemUseSession {

	private Arena2 arena;
	private Team team;
	private Sheep sheep;
	private BukkitTask updateTask;
	
	public TntSheepItem(PlayerUseSpecialItemEvent event){
		super(event);
	}
	
	@Override
	public void useItem(PlayerUseSpecialItemEvent event) {
		final Player player = event.getPlayer();
		final Block block = event.getClickedBlock();
		final BlockFace blockFace = event.getClickedBlockFace();
		
		// Without a clicked block, the session ends and the item is kept.
		if(block == null){
			stop();
			return;
		}
		
		this.arena = (Arena2) event.getArena().getNative();
		// The team sets the sheep's colour and decides which players count as enemies.
		this.team = this.arena.getPlayersHandler().getPlayerTeam(player);
		
		PlayerAchievements.acquireForPlayer(player, a -> a.earn(DefaultPlayerAchievement.USE_TNT_SHEEP));
		
		takeItem();
		
		final Location targetLoc = block.getLocation();
		
		// Block position plus the face offset: clicking the top of a block at y 64 spawns at y 65,
		// the space in front of that face.
		spawnTntSheep(new Location(
				targetLoc.getWorld(),
				targetLoc.getX() + blockFace.getModX(),
				targetLoc.getY() + blockFace.getModY(),
				targetLoc.getZ() + blockFace.getModZ()), player);
	}
	
	@Override
	public void handleStop() {
		// A null sheep means the session stopped before spawning, so updateTask is also unset.
		if(this.sheep == null)
			return;
		
		this.sheep.remove();
		this.updateTask.cancel();
	}
	
	private void spawnTntSheep(Location loc, Player player){
		this.sheep = (Sheep) loc.getWorld().spawnEntity(loc, EntityType.SHEEP);
		this.sheep.setMaxHealth(5.0);
		this.sheep.setHealth(5.0);
		this.sheep.setColor(this.team.getDyeColor());
		
		ServerVersion.getNms().setMovementSpeed(this.sheep, Config2.tntsheep_speed);
		ServerVersion.getNms().setFollowRange(this.sheep, 50.0);
		
		ServiceRegistry.playerMetadata.addMarker(this.sheep, PlayerAction.ViewType.REMOVE_DEATH_DROPS);
		ConfigUtil.setCompanionOwner(this.sheep, player);
		
		final TNTPrimed prim = (TNTPrimed) loc.getWorld().spawnEntity(loc, BukkitLookup.tntEntityType);
		ServiceRegistry.playerMetadata.addMarker(prim, PlayerAction.ViewType.SPECIALITEM_TNTSHEEP);
		// Seconds to ticks: a fuse time of 3.5 becomes 70 ticks.
		prim.setFuseTicks((int) (Config2.tntsheep_fuse_time * 20f));
		prim.setYield(5f);
		ConfigUtil.setCompanionOwner(prim, player);
		
		// The TNT rides the sheep, so it travels with it until the fuse ends.
		this.sheep.setPassenger(prim);
		
		SoundEffects.EXTRAITEM_TNTSHEEP_FUSE.play(loc);
		
		this.updateTask = new BukkitRunnable(){
			@Override
			public void run(){
				updateSheep();
			}
		}.runTaskTimer(MBedwars.instance, 0, 10);
	}
	
	/**
	 * Each run aims at whichever enemy is nearest now, so the target can change. With no enemy, no
	 * new path is set.
	 */
	private void updateSheep(){
		// isValid turns false, for example, once the sheep has died or been removed; this ends the
		// session and its task.
		if(!this.sheep.isValid()){
			stop();
			return;
		}
		
		final Location sheepLoc = this.sheep.getLocation();	
		final Player nearest = BukkitLookup.getNearestEnemy(this.arena, sheepLoc, this.team);
		
		if(nearest != null)
			ServerVersion.getNms().navigateTo(this.sheep, nearest.getLocation());
	}
}
