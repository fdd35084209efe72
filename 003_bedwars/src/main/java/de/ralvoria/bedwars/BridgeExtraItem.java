/*
 * Builds a one-block-wide bridge forward from beneath the player, placing one block every two
 * ticks along the player's horizontal facing. onUse works out the block data (team-dyed if
 * configured) and the step count. buildBridge then places a block and reschedules itself with a
 * smaller countdown until it reaches zero and calls done(). The scheduled task is kept so cleanup
 * can cancel a bridge while it is still being built.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.VarParticle;
import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.Materials;
import de.ralvoria.bedwars.versions.Version;
import de.ralvoria.bedwars.versions.blockdata.BlockData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class BridgeExtraItem extends ExtraItemAction {

	/**
	 * The most recently scheduled step; it is replaced on each step, so cleanup cancels the one
	 * still pending.
	 */
	private BukkitTask task;
	
	@Override
	public void onUse(PlayerUseExtraItemEvent event){
		final Player player = event.getPlayer();
		final Arena2 arena = (Arena2) event.getArena();
		final Team team = arena.getPlayerTeam(player);
		
		BlockData data = ConfigValue.bridge_material;
		int i = -1;
		
		if(ConfigValue.dye_block)
			data = ConfigValue.bridge_material.withColor(team.getDyeColor());
		
		// When materials are required, the item count caps the length, and having none ends the
		// action before anything is consumed; otherwise the configured maximum is used.
		if(ConfigValue.bridge_needsmaterials){
			i = BedwarsUtil.countItems(player, data.getMaterial());
			if(i == 0){
				BedwarsUtil.sendMessage(player, MessageBuilder.fromMessages(Message.Bridge_NotEnoughMaterials)
						.placeholder("material", Materials.getName(data.getMaterial(), true)));
				done();
				return;
			}
		}else
			i = ConfigValue.bridge_maxlength;
		
		// start to build
		final Location loc = player.getLocation().add(0, -1, 0);
		final Vector vec = loc.toVector();
		// The length is clamped to bridge_maxlength; for example, 40 items with a maximum of 32
		// gives 32.
		final int count = i > ConfigValue.bridge_maxlength ? ConfigValue.bridge_maxlength : i;
		// A pitch of zero makes getDirection horizontal, so the bridge stays level even when the
		// player looks down.
		loc.setPitch(0);
		
		if(count > 0){
			PlayerAchievements.update(player, achievements -> achievements.earn(DefaultPlayerAchievement.USE_BRIDGE));
			consumeItem();
			buildBridge(arena, player, team, loc, vec, count, data);
		}
	}
	
	@Override
	public void cleanup(){
		if(this.task != null)
			this.task.cancel();
	}
	
	private void buildBridge(final Arena2 arena, final Player player, final Team team, final Location loc, final Vector vec, final int countdown, final BlockData data){
		final Location nextLoc = vec.toLocation(arena.getWorld());
		final Block b = nextLoc.getBlock();
		// Materials are checked again for every block, so running out partway skips placement, but
		// the countdown still continues.
		boolean canBuild = !ConfigValue.bridge_needsmaterials || BedwarsUtil.countItems(player, data.getMaterial()) >= 1;
		
		if(arena.isInside(nextLoc) && canBuild){
			if(!b.getType().isSolid() && canPlaceBlock(nextLoc, arena)){
				SoundEffects.BRIDGE_BUILD.play(nextLoc);
				
				for(int i = 0; i < 3; i++)
					VarParticle.PARTICLE_CLOUD.play(nextLoc.getWorld(), nextLoc, 1);
				
				data.place(b, true);
				if(ConfigValue.bridge_needsmaterials)
					EntityUtil.removeItems(player, data.getMaterial());
				arena.addPlacedBlock(b);
			}
		}
		
		// A countdown of n gives n+1 placement attempts, the first directly under the player: a
		// count of 3 tries the start block and three steps ahead.
		if(countdown > 0)
			this.task = new BukkitRunnable(){
				@Override
				public void run(){
					// Vector.add changes vec in place, so each step moves the shared position one
					// unit along the facing.
					final Vector vec2 = vec.add(loc.getDirection());
					
					buildBridge(arena, player, team, loc, vec2, countdown-1, data);
				}
			}.runTaskLater(MBedwars.plugin, 2L);
		else
			this.done();
	}
	
	private static boolean canPlaceBlock(Location loc, Arena2 arena){
		if(arena.isProtected(loc))
			return false;
		
		// The location is shifted to the block centre to check a block-sized box; any living
		// entity inside it prevents placement, except spectator players on version 8 and above.
		for(Entity ent:EntityUtil.getNearbyEntities(loc.add(0.5, 0.5, 0.5), 0.5, 0.5, 0.5)){
			if(ent instanceof LivingEntity
					&& (Version.getCurrent().getVersionNumber() < 8 // no indicator if in survival or spectator
						|| ent.getType() != EntityType.PLAYER || ((Player) ent).getGameMode() != GameMode.SPECTATOR))
				return false;
		}
		
		return true;
	}
}
