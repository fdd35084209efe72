/*
 * Launches a fireball from the player and watches its flight every tick. useItem fills a
 * PlayerUseSpecialItemFireballEvent with config values and calls it, so listeners can change the
 * shooter, spawn point, direction, speed, yield and air-jump timing. The projectile is then
 * launched from that event's values. flightTask stops the session when the fireball dies, leaves
 * the arena area or crosses too many chunks. handleStop cancels the task and removes the fireball.
 * When the direction is adjusted and air-jump ticks are set, a short-lived barrier is put at the
 * fireball's position after that delay.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemFireballEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class FireballItemSession extends ItemUseSession {

	private Arena2 arena;
	private Fireball fireball;
	private BukkitTask flightTask;
	/**
	 * lastChunkX starts at Integer.MAX_VALUE, so the first tick always counts as a chunk change.
	 * chunkChanges starts at -1, so that first change brings it to 0.
	 */
	private int lastChunkX = Integer.MAX_VALUE, lastChunkZ, chunkChanges = -1;

	public FireballItemSession(PlayerUseSpecialItemEvent event){
		super(event);
	}

	@Override
	public void useItem(PlayerUseSpecialItemEvent event){
		final Player player = event.getPlayer();

		// set everything
		Location location = player.getEyeLocation();
		Vector velocity = location.getDirection();

		// getDirection is a unit vector, so the spawn point is one block ahead of the eyes.
		location = location.add(velocity);

		// The configured fly speed is multiplied by 7, and the air-jump ticks are null unless
		// canAirJump allows them.
		final PlayerUseSpecialItemFireballEvent fireballEvent = new PlayerUseSpecialItemFireballEvent(
			event,
			player,
			location,
			velocity,
			Config2.fireball_yield,
			Config2.fireball_fly_speed * 7D,
			Config2.fireball_fly_straight,
			canAirJump(player) ? Config2.fireball_air_jump_ticks : null
		);

		// call api event
		Bukkit.getPluginManager().callEvent(fireballEvent);

		// Without an arena, the flight check below only applies the chunk-crossing limit.
		arena = event.getArena() != null? (Arena2) event.getArena().getNative() : null;

		// play and take item
		PlayerAchievements.acquireForPlayer(player, a -> a.earn(DefaultPlayerAchievement.USE_FIREBALL));
		SoundEffects.EXTRAITEM_FIREBALL_USE.play(player);
		takeItem();

		// spawn projectile
		fireball = fireballEvent.getShooter().launchProjectile(Fireball.class);
		fireball.setYield(fireballEvent.getYield());

		// Records the player as the fireball's owner.
		ConfigUtil.setCompanionOwner(fireball, player);

		fireball.teleport(fireballEvent.getSpawnLocation());

		// listen for flight
		flightTask = Bukkit.getScheduler().runTaskTimer(MBedwars.instance, () -> {
			if(fireball.isDead()){
				stop();
				return;
			}

			final Location loc = fireball.getLocation();

			// should it explode?
			if(arena == null || arena.isInside(loc) || isNearArena(loc)){
				// Shifting right by 4 turns block coordinates into chunk coordinates, for example
				// x 17 gives 1 and x -1 gives -1.
				final int chunkX = loc.getBlockX() >> 4;
				final int chunkZ = loc.getBlockZ() >> 4;

				if(chunkX != lastChunkX || chunkZ != lastChunkZ){
					lastChunkX = chunkX;
					lastChunkZ = chunkZ;
					chunkChanges++;

					// check chunk changes
					if(chunkChanges >= Math.max(15, Bukkit.getViewDistance())){
						explodeOutOfBounds(loc);
						stop();
						return;
					}
				}
			}else{
				explodeOutOfBounds(loc);
				stop();

				return;
			}

			// set velocity
			if(Config2.fireball_fly_speed_constant)
				ServerVersion.getNms().setFireballDirection(fireball, fireball.getDirection(), fireballEvent.getFlightSpeed());
		}, 1L, 1L);

		// adjust the initial direction and speed
		if(fireballEvent.getFlightSpeed() != 1D || fireballEvent.isFlyingStraight()){
			// Cloned so randomizing does not change the event's own vector. Auto-ignition is
			// scheduled only inside this branch, that is, when the speed is not 1 or the fireball
			// flies straight.
			final Vector vec = fireballEvent.getDirection().clone();

			if(!fireballEvent.isFlyingStraight())
				randomizeDirection(vec);

			// bukkit initially already sets the velocity to lengthSquared([x, y, z]) == 1,
			// so make sure to set new velocity
			ServerVersion.getNms().setFireballDirection(fireball, vec, fireballEvent.getFlightSpeed());

			// should it auto-ignite and if so, when?
			if(fireballEvent.getAutoIgnitionTicks() != null)
				Bukkit.getScheduler().runTaskLater(MBedwars.instance, this::replaceWithBarrier, fireballEvent.getAutoIgnitionTicks());
		}
	}

	@Override
	public void handleStop(){
		flightTask.cancel();
		fireball.remove();
	}

	private void randomizeDirection(Vector vec){
		// Each axis gets Gaussian jitter with a standard deviation of 0.04, enough to bend the
		// path slightly while it stays close to a unit vector.
		vec.setX(vec.getX() + (ThreadLocalRandom.current().nextGaussian() * 0.04));
		vec.setY(vec.getY() + (ThreadLocalRandom.current().nextGaussian() * 0.04));
		vec.setZ(vec.getZ() + (ThreadLocalRandom.current().nextGaussian() * 0.04));
	}

	/**
	 * Plays the effect only; this method changes no blocks.
	 */
	private void explodeOutOfBounds(Location loc){
		VarParticle.PARTICLE_EXPLOSION_HUGE.play(loc);
		SoundEffects.FIREBALL_OUT_OF_BOUNDS.play(loc);
	}

	/**
	 * Measures how far the location lies outside the arena box on each axis, for example 20 when x
	 * is 120 and max x is 100. The fireball is not near when it is outside on an axis and heading
	 * further out on it. A heading component of 0 is treated as positive. Otherwise it is near
	 * when its straight-line distance to the box is at most 100.
	 */
	private boolean isNearArena(Location loc){
		final Vector vec = fireball.getDirection();
		final XYZ min = arena.getMinPos();
		final XYZ max = arena.getMaxPos();

		// calculate the relative distance to the arena
		final double distanceX = Math.max(0, Math.max(min.getX() - loc.getX(), loc.getX() - max.getX()));
		final double distanceY = Math.max(0, Math.max(min.getY() - loc.getY(), loc.getY() - max.getY()));
		final double distanceZ = Math.max(0, Math.max(min.getZ() - loc.getZ(), loc.getZ() - max.getZ()));

		// is it moving away from the arena on any axis?
		if(distanceX != 0 && (Math.signum(vec.getX()) < 0? loc.getX() < min.getX() : loc.getX() > max.getX())) // X axis
			return false;
		if(distanceY != 0 && (Math.signum(vec.getY()) < 0? loc.getY() < min.getY() : loc.getY() > max.getY())) // Y axis
			return false;
		if(distanceZ != 0 && (Math.signum(vec.getZ()) < 0? loc.getZ() < min.getZ() : loc.getZ() > max.getZ())) // Z axis
			return false;

		// only near if the distance to the arena is not too far
		return Math.sqrt((distanceX * distanceX) + (distanceY * distanceY) + (distanceZ * distanceZ)) <= 100;
	}

	/**
	 * Air-jumping requires the config option and a downward look of at least 45 degrees. The
	 * player must then be more than 5 blocks above the highest block, or the six blocks from foot
	 * level down must all be transparent.
	 */
	private boolean canAirJump(Player player){
		if(!Config2.fireball_air_jump)
			return false;

		final int blocksToTheFloor = 5;
		// This is the foot location, not the eye location.
		final Location eye = player.getLocation();

		if(eye.getPitch() < 45f)
			return false;

		// far enough away?
		final int floorY = eye.getWorld().getHighestBlockYAt(eye);

		// For example, feet at y 80 over a highest block at y 70 gives 10, which is more than 5,
		// so air-jumping is allowed.
		if((eye.getY() - floorY) > blocksToTheFloor)
			return true;

		// check if there's floor
		for(int y = 0; y <= blocksToTheFloor; y++){
			// Checks offsets 0 to 5 below the feet, and any non-transparent block forbids
			// air-jumping.
			if(!eye.getWorld().getBlockAt(eye.getBlockX(), eye.getBlockY() - y, eye.getBlockZ()).getType().isTransparent())
				return false;
		}

		return true;
	}

	/**
	 * Swaps the block at the fireball's position for a barrier without physics, then restores the
	 * saved block data two ticks later.
	 */
	private void replaceWithBarrier(){
		// Skipped if the fireball is already gone.
		if(!fireball.isValid())
			return;

		final Location loc = fireball.getLocation();
		final Block b = loc.getWorld().getBlockAt(loc);
		final PersistentBlockData d = PersistentBlockData.fromBlock(b);

		// set as barrier
		b.setType(Material.BARRIER, false);

		// restore the original block after 2 ticks
		Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> d.place(b, false), 2L);
	}
}
