package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemType;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.tools.location.IntXYZ;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Placing blocks in arenas: only players of a running match may build, only with the allowed
 * blocks (placeable-block whitelist) and not in the protected areas (around spawns, spawners,
 * dealers). What they place is remembered as placed by a player, so that it may be broken again
 * and is removed when the arena regenerates. TNT ignites on placing if tnt-autoignite is on.
 */
public class BlockPlaceListener implements Listener {

	/**
	 * HIGH runs after lower priorities, and placements that are already cancelled are skipped.
	 */
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBlockPlace(BlockPlaceEvent event){
		final Player player = event.getPlayer();
		final Block block = event.getBlockPlaced();
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		// The player is in no match: he may build only where every arena at the spot is stopped.
		if(arena == null){
			// arenas that are in use (not stopped for setting up) are protected from outsiders
			for(Arena2 other:ServiceRegistry.arenaManager.getArenasAt(block.getLocation())){
				if(other.getStatus() != ArenaStatus.STOPPED){
					event.setCancelled(true);
					return;
				}
			}

			// A team bed item is only taken as a bed by someone outside a match.
			if(ItemTags.fromItem(event.getItemInHand()) == ItemTags.TEAM_BED)
				setTeamBed(player, block, event.getItemInHand());

			return;
		}

		// Spectators and players of a match that is not running cannot build.
		if(arena.getStatus() != ArenaStatus.RUNNING || GameAPI.get().isSpectator(player)){
			event.setCancelled(true);
			return;
		}

		final Material type = block.getType();

		// Checks the placed type against the block it is placed on.
		if(!BukkitLookup.canPlaceBlock(event.getBlockAgainst().getType(), type)){
			event.setCancelled(true);
			return;
		}

		if(!arena.canAlterBlock(player, block, type, true, false, true)){
			event.setCancelled(true);
			return;
		}

		// Auto-ignited TNT returns early, so it is neither checked as a trap nor recorded as a
		// placed block.
		if(Config2.tnt_autoignite && type == Material.TNT){
			igniteTnt(block, player);
			return;
		}

		// a placed trap is armed for its owner
		if(GameAPI.get().getSpecialItem(event.getItemInHand()) == SpecialItemType.TRAP.getItem()){
			// The trap is stored under its block position, with the placing player as owner.
			arena.getTraps().put(new IntXYZ(block), player);
			PlayerAchievements.acquireForPlayer(player, achievements -> achievements.earn(DefaultPlayerAchievement.PLACE_TRAP));
		}

		// Recorded last, so only placements that passed every check can be broken and are removed
		// when the arena regenerates.
		arena.addPlacedBlock(block);
	}

	/**
	 * A team's bed item (given by "team getbed" or the setup tool), placed in the one arena at that
	 * spot while it is set up, becomes that team's bed there.
	 */
	private static void setTeamBed(Player player, Block block, ItemStack item){
		final Tag<?> teamTag = ServerVersion.getNms().getMetaData(item.getItemMeta(), "team");
		final Team team = teamTag != null ? Team.getByName(teamTag.getString()) : null;

		if(team == null)
			return;

		final List<Arena2> arenas = ServiceRegistry.arenaManager.getArenasAt(block.getLocation());

		if(arenas.isEmpty()){
			MessageBuilder.ofConfig(Message.NoArenaAtPos).send(player);
			return;
		}

		// Two or more overlapping arenas make the spot ambiguous, and nothing is saved.
		if(arenas.size() >= 2){
			MessageBuilder.ofConfig(Message.MultipleArenasAtPos)
				.setPlaceholder("arenas", arenas.stream().map(Arena2::getName).collect(Collectors.joining(", ")))
				.send(player);
			return;
		}

		final Arena2 arena = arenas.get(0);

		if(!arena.getTeamSpawns().getEnabledTeams().contains(team)){
			MessageBuilder.ofConfig(Message.Team_NotAddedYet)
				.setPlaceholder("team", team.getDisplayName(player))
				.setPlaceholder("teamcolor", team.getBungeeChatColor() + "")
				.setPlaceholder("arena", arena.getName())
				.send(player);
			return;
		}

		// The arena is saved right away, so the bed position is kept on disk.
		arena.setBedPart(block, team);
		arena.save();

		MessageBuilder.ofConfig(Message.Saved_Arena)
			.setPlaceholder("arena", arena.getName())
			.send(player);
	}

	private static void igniteTnt(Block block, Player player){
		// The centre of the block horizontally, at its bottom.
		final Location location = block.getLocation().add(0.5D, 0D, 0.5D);

		// The placed block becomes air, so only the primed TNT entity remains.
		block.setType(Material.AIR);

		final TNTPrimed tnt = location.getWorld().spawn(location, TNTPrimed.class);

		// The config is in seconds, at 20 ticks each: 4 s gives 80 ticks. Zero or a negative value
		// gives 1 tick.
		tnt.setFuseTicks(Math.max(1, Math.round(Config2.tnt_fuse_time * 20F)));
		tnt.setSource(player);
	}
}
