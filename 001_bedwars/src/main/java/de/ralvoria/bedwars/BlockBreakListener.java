package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ConfigTypes.UnusualBlockDrops;
import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.BedDestructionInfo;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaBedBreakEvent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Breaking blocks in arenas. Players of a running match may break the beds of other teams (which
 * destroys them through the arena) and the blocks that players placed (or, with
 * destroyblock-builtbyplayers off, any block outside the protected areas). Anything else is
 * refused, and arenas that are in use can't be altered by anybody who isn't playing in them.
 */
public class BlockBreakListener implements Listener {

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBlockBreak(BlockBreakEvent event){
		final Player player = event.getPlayer();
		final Block block = event.getBlock();
		final Arena2 arena = ServiceRegistry.worldLoader.getArenaOfPlayer(player);

		if(arena == null){
			// arenas that are in use (not stopped for setting up) are protected from outsiders
			for(Arena2 other:ServiceRegistry.worldLoader.getArenasAt(block.getLocation())){
				if(other.getStatus() != ArenaStatus.STOPPED){
					event.setCancelled(true);
					return;
				}
			}

			return;
		}

		if(arena.getStatus() != ArenaStatus.RUNNING || GameAPI.get().isSpectator(player)){
			event.setCancelled(true);
			return;
		}

		// a bed
		final Team bedTeam = arena.getTeamData().findTeamByBed(block.getLocation());

		if(bedTeam != null){
			event.setCancelled(true);
			breakBed(player, arena, bedTeam, block.getLocation());
			return;
		}

		if(!arena.canAlterBlock(player, block, null, false, Config2.destroyblock_builtbyplayers, true)){
			event.setCancelled(true);
			return;
		}

		arena.removePlacedBlock(block);
		handleUnusualDrops(event, block);
	}

	private static void breakBed(Player player, Arena2 arena, Team bedTeam, Location location){
		if(arena.getTeamData().isBedDestroyed(bedTeam))
			return;

		if(Config2.bed_onlydestroyablewith_tnt){
			MessageBuilder.ofConfig(Message.Bed_OnlyDestroyAbleWith_TNT).send(player);
			return;
		}

		final Team ownTeam = arena.getPlayerTeam(player);

		if(bedTeam == ownTeam && !Config2.ownbed_destroyable){
			MessageBuilder.ofConfig(Message.NotAllowed_BedDestroy).send(player);
			return;
		}

		final ArenaBedBreakEvent breakEvent = arena.destroyBed(player, null, location, bedTeam, BedDestructionInfo.Cause.BREAK);

		if(breakEvent != null && !breakEvent.isCancelled() && bedTeam != ownTeam) {
			PlayerStats2.load(player, stats -> stats.add("bedwars:beds_destroyed", 1));
			CurrencyRewardHook.rewardAll(player, PlayerStatEvent.BED_DESTROY);
		}
	}

	/**
	 * Blocks whose drop differs from the block (e.g. glass, or ores dropping their resource) drop
	 * the block itself or nothing, as configured.
	 */
	private static void handleUnusualDrops(BlockBreakEvent event, Block block){
		if(Config2.unusual_blockdrops_handling == UnusualBlockDrops.KEEP)
			return;

		final Material type = block.getType();
		boolean unusual = false;

		for(ItemStack drop:block.getDrops()){
			if(drop != null && drop.getType() != type){
				unusual = true;
				break;
			}
		}

		if(!unusual)
			return;

		// break it ourselves, without the block's own drops
		event.setCancelled(true);
		block.setType(Material.AIR);

		if(Config2.unusual_blockdrops_handling == UnusualBlockDrops.REPLACE_WITH_BLOCK_MATERIAL)
			block.getWorld().dropItemNaturally(block.getLocation().add(0.5D, 0D, 0.5D), new ItemStack(type, 1));
	}
}
