/*
 * Builds a bridge forward from the block under the player's feet, placing one block every two
 * ticks. useItem picks the block data, dyed to the team colour when configured, and caps the
 * length by bridge_maxlength and, if materials are required, by the player's stock. It then takes
 * the item and starts placeBridge. Each step places at most one block and schedules the next step,
 * keeping that task in placeTask so handleStop can cancel it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.location.IntXYZ;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class BridgeItemSession extends ItemUseSession {

	/**
	 * Holds the next pending placeBridge step and is replaced on every step.
	 */
	private BukkitTask placeTask;

	public BridgeItemSession(PlayerUseSpecialItemEvent event){
		super(event);
	}

	@Override
	public void useItem(PlayerUseSpecialItemEvent event){
		final Player player = event.getPlayer();
		final Arena2 arena = (Arena2) event.getArena().getNative();
		final Team team = arena.getPlayerTeams().getPlayerTeam(player);
		// One block below the feet, so the bridge continues the floor the player stands on.
		final Location location = player.getLocation().add(0, -1, 0);
		final World world = location.getWorld();
		PersistentBlockData blockData = Config2.bridge_material;
		int maxBlocks = -1;

		// Outside the world's build height nothing is placed and the item is kept.
		if(location.getY() < BukkitLookup.getMinHeight(world) || location.getY() >= world.getMaxHeight()){
			stop();
			return;
		}

		// apply the team-colored block data
		if(Config2.dye_block)
			blockData = Config2.bridge_material.getDyedData(team.getDyeColor());

		// check how many blocks the player is allowed to place
		if(Config2.bridge_needsmaterials){
			// Counts the possibly dyed material, so undyed blocks of another colour don't count.
			final int amountInItems = BukkitLookup.countItems(player, blockData.getMaterial());

			if(amountInItems == 0){
				MessageBuilder.ofConfig(Message.Bridge_NotEnoughMaterials)
					.setPlaceholder("material", MaterialUtil.getMaterialName(blockData.getMaterial(), true))
					.send(player);
				stop();
				return;
			}

			maxBlocks = amountInItems;
		}else
			maxBlocks = Config2.bridge_maxlength;

		final Vector vector = location.toVector();

		// For example, holding 40 blocks with a maximum of 25 gives 25, while holding 10 gives 10.
		if(maxBlocks > Config2.bridge_maxlength)
			maxBlocks = Config2.bridge_maxlength;

		// With pitch 0, getDirection is a horizontal unit vector, so each step moves one block
		// sideways and the bridge stays level.
		location.setPitch(0f);

		// build the bridge
		if(maxBlocks > 0){
			PlayerAchievements.acquireForPlayer(player, a -> a.earn(DefaultPlayerAchievement.USE_BRIDGE));
			takeItem();
			placeBridge(arena, player, location, vector, maxBlocks, blockData);
		}
	}

	@Override
	public void handleStop(){
		if(placeTask != null)
			placeTask.cancel();
	}

	/**
	 * Places at the current vector, then reschedules itself with the vector advanced one block
	 * along the look direction and the counter reduced by one. The call that receives zero still
	 * tries a block and then stops the session.
	 */
	private void placeBridge(Arena2 arena, Player player, Location location, Vector vector, int bridgeBlocks, PersistentBlockData blockData){
		final Location startLocation = vector.toLocation(arena.getGameWorld());
		final Block block = startLocation.getBlock();
		boolean hasStorage = true;

		// check storage
		if(Config2.bridge_needsmaterials)
			hasStorage = BukkitLookup.countItems(player, blockData.getMaterial()) >= 1;

		if(hasStorage && canPlaceBridgeBlock(player, block, startLocation, arena)){
			// play effect
			ServiceRegistry.asyncTaskRunner.execute(() -> {
				SoundEffects.BRIDGE_BUILD.play(startLocation);

				for(int i = 0; i < 3; i++)
					VarParticle.PARTICLE_CLOUD.play(startLocation);
			});

			// set the block
			blockData.place(block, true);

			// remove from items
			if(Config2.bridge_needsmaterials)
				BukkitLookup.takeMaterial(player, blockData.getMaterial(), 1);

			// register block for removal
			arena.addPlacedBlock(new IntXYZ(block));
		}

		// continue the bridge-building?
		if(bridgeBlocks > 0)
			placeTask = Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> placeBridge(arena, player, location, vector.add(location.getDirection()), bridgeBlocks - 1, blockData), 2L);
		else
			stop();
	}

	/**
	 * Refuses solid blocks, blocks the arena forbids altering, and cells occupied by a living
	 * entity that is not a spectating player.
	 */
	private static boolean canPlaceBridgeBlock(Player p, Block b, Location loc, Arena2 a){
		if(b.getType().isSolid())
			return false;
		else if(!a.canAlterBlock(p, b, null, false, false, true))
			return false;

		// Shifts the location to the block centre, so the 0.5 half-size box covers exactly that
		// block's cell.
		for(Entity e: loc.getWorld().getNearbyEntities(loc.add(0.5, 0.5, 0.5), 0.5, 0.5, 0.5)){
			if(!(e instanceof LivingEntity))
				continue;
			if(e.getType() == EntityType.PLAYER && SpectatorManager.isSpectating((Player) e))
				continue;

			return false;
		}

		return true;
	}
}
