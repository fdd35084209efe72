/*
 * Applies arena rules to an explosion described by an ExplosionEvent. handleExplosion ignores
 * explosions outside a running arena. Otherwise it kills nearby sheep and, guided by ConfigValue
 * flags, removes from the event's block list any blacklisted blocks, blocks not placed by players
 * and intact beds. When the ray check is enabled, it then tests the remaining blocks against those
 * kept ones with GeometryUtils.linesIntersect. When beds may be destroyed by TNT, it takes intact
 * bed blocks out of the list and destroys each affected team's bed once, except an igniter's own
 * bed when that is not allowed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.arena.ArenaTeams;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.GeometryUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;

public class ExplosionManager {
	
	public static final String
		TNT_CRID_KEY = "MBW_TNT_CRID";
	
	public enum ExplosionType {
		TNT, OTHER
	}
	
	/**
	 * Mutable carrier: handleExplosion reports back only by changing blocks and cancel, and the
	 * igniter may be null.
	 */
	public static class ExplosionEvent {
		
		public final ExplosionType source;
		public final Location loc;
		public final float yield;
		public final Player igniter;
		public boolean cancel;
		public List<Block> blocks;
		
		public ExplosionEvent(final ExplosionType source, final List<Block> blocks, final Location loc, final boolean cancel, final float yield, final @Nullable Player igniter) {
			this.source = source;
			this.blocks = blocks;
			this.loc = loc;
			this.cancel = cancel;
			this.yield = yield;
			this.igniter = igniter;
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void handleExplosion(final ExplosionEvent event) {
		final Arena2 arena = BedwarsUtil.getArenaAt(event.loc);
		
		if (arena == null) // NOT INSIDE ARENA
			return;
		// Explosions outside a running arena return before cancel is touched, so its incoming
		// value stays as it was.
		if (arena.getStatus() != ArenaStatus.Running)
			return;
		
		final List<Block> blocks = event.blocks;
		final Iterator<Block> iter = blocks.iterator();
		
		// Inside a running arena the explosion always goes ahead; which blocks break is decided by
		// editing the block list.
		event.cancel = false;
		
		// kill sheep caught in the explosion
		for (final Entity entity : EntityUtil.getNearbyEntities(event.loc, event.yield, event.yield, event.yield)) {
			// The yield is passed as the search size on all three axes.
			if (entity.getType() == EntityType.SHEEP)
				((Sheep) entity).setHealth(0D);
		}
					
		// Clearing the list keeps every block intact for any ExplosionType, despite the setting's
		// TNT name.
		if (!ConfigValue.tnt_canbreakblocks)
			blocks.clear();
		else {
			// Blocks removed from the explosion list are gathered here for the ray check below.
			final List<Block> allowedBlocks = new ArrayList<Block>();
			
			while (iter.hasNext()) {
				final Block block = iter.next();
				
				// BLACKLISTED BLOCKS
				if (ConfigValue.explosion_blocks_blacklist.contains(block.getType())) {
					allowedBlocks.add(block);
					iter.remove();
					continue;
				}
				
				// ONLY BLOCKS PLACED BY PLAYERS
				if (ConfigValue.tnt_canbreakblocks_breakby_player && !arena.isPlacedByPlayer(block)) {
					allowedBlocks.add(block);
					iter.remove();
					continue;
				}
				
				// BEDS NOT DESTROYABLE BY TNT
				if (!ConfigValue.bed_destroyableby_tnt) {
					boolean breakIt = false;
					
					for (final Team team : arena.getArenaTeams().getTeams()) {
						if (breakIt)
							break;
						if (arena.getArenaTeams().isBedDestroyed(team))
							continue;
						
						for (final Block bedBlock : arena.getArenaTeams().getBedBlocks(team)) {
							if (block.getX() == bedBlock.getX() && block.getY() == bedBlock.getY() && block.getZ() == bedBlock.getZ()) {
								allowedBlocks.add(block);
								iter.remove();
								breakIt = true;
								break;
							}
						}
					}
				}
			}
			
			// RAY CHECK
			if (ConfigValue.explosion_raycheck && !allowedBlocks.isEmpty()) {
				for (final Block allowedBlock : allowedBlocks) {
					final Iterator<Block> iter2 = event.blocks.iterator();
					
					while (iter2.hasNext()) {
						final Block block = iter2.next();
						
						final boolean hitX = GeometryUtils.linesIntersect(block.getX(), block.getY(), block.getZ(), block.getX()+.9999, block.getY(), block.getZ(), allowedBlock.getX(), allowedBlock.getY(), allowedBlock.getZ(), allowedBlock.getX(), allowedBlock.getY(), allowedBlock.getZ());
						final boolean hitY = GeometryUtils.linesIntersect(block.getX(), block.getY(), block.getZ(), block.getX(), block.getY()+.9999, block.getZ(), allowedBlock.getX(), allowedBlock.getY(), allowedBlock.getZ(), allowedBlock.getX(), allowedBlock.getY(), allowedBlock.getZ());
						final boolean hitZ = GeometryUtils.linesIntersect(block.getX(), block.getY(), block.getZ(), block.getX(), block.getY(), block.getZ()+.9999, allowedBlock.getX(), allowedBlock.getY(), allowedBlock.getZ(), allowedBlock.getX(), allowedBlock.getY(), allowedBlock.getZ());
						
						if (hitX || hitY || hitZ)
							iter2.remove();
					}
				}
			}
			
			// BED DESTROYABLE BY TNT
			if (ConfigValue.bed_destroyableby_tnt) {
				// Bed blocks of teams with intact beds never stay in the list, so the explosion
				// itself breaks none of them; each such team is handled once.
				final List<Team> exploded = new ArrayList<Team>();
				final Iterator<Block> bedIter = event.blocks.iterator();
				
				while (bedIter.hasNext()) {
					final Block block = bedIter.next();
					
					final ArenaTeams arenaTeams = arena.getArenaTeams();
					final Team team = arenaTeams.getBedTeam(block.getLocation());
					
					if (team != null && !arenaTeams.isBedDestroyed(team)) {
						bedIter.remove();
						
						// Example: both halves of one bed in the list give a single destroyBed
						// call; the second half is removed and skipped.
						if (exploded.contains(team))
							continue;
						exploded.add(team);
						
						// disable breaking your own bed when not allowed
						if (event.igniter != null && !ConfigValue.ownbed_destroyable && team == arena.getPlayerTeam(event.igniter)) {
							BedwarsUtil.sendMessage(event.igniter, MessageBuilder.fromMessages(Message.NotAllowed_BedDestroy));
							continue;
						}
						
						// let the bed explode :)
						block.setType(Material.AIR);
						
						arena.destroyBed(event.igniter,
							MessageBuilder.fromMessages(Message.TNT_DestroyBed_Name)
							.done(null),
							block.getLocation(), team);
					}
				}
			}
			
		}
	}

}
