/*
 * Mounts a player on a spawned snowball that is steered each tick along the player's view, with
 * two invisible armor stands wearing team-coloured banners trailing and turning with the player.
 * The player is first teleported with zero yaw and pitch, so the stands, placed two blocks either
 * side on the X axis, start out lined up with the player's facing. A repeating one-tick task then
 * moves the snowball and shifts and rotates the stands by the player's movement since the previous
 * tick, and cancels itself once the snowball has no passenger. Every snowball and stand is also
 * kept in a shared static list that clearEntities removes and empties.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class PlayerRideEffect {

	/**
	 * Shared by all rides: it keeps growing until clearEntities is called, whoever the ride
	 * belongs to.
	 */
	private final static List<Entity> spawnedEntities = new ArrayList<>();

	public static void ride(Player player, Team team) {
		spawnRide(player, team);
	}

	private static List<Entity> spawnRide(Player player, Team team) {
		final Location loc = player.getLocation().clone();
		loc.setYaw(0);
		loc.setPitch(0);
		player.teleport(loc);

		final Snowball ride = (Snowball) player.getWorld().spawnEntity(loc, EntityType.SNOWBALL);
		ride.setPassenger(player);
		spawnedEntities.add(ride);

		// Stands end up at x-2 here and at x+2 after the add(4) below, with mirrored head poses.
		loc.add(-2, 0, 0);

		final List<Entity> stands = new ArrayList<>();
		stands.add(spawnArmorStand(loc.clone(), 0f, 1.4f, 1.1f, team));
		stands.add(spawnArmorStand(loc.clone().add(4, 0, 0), 0f, -1.4f, -1.1f, team));
		
		new BukkitRunnable() {
			Location previousLocation = null;
			double fallSpeed = 0;
			
			@Override
			public void run() {
				// The first run only records a baseline location, so the ride starts moving one
				// tick later.
				if (this.previousLocation == null) {
					this.previousLocation = player.getLocation();
					return;
				}
				
				// The ride ends once the player is off the snowball, or it is gone.
				if (ride.getPassenger() == null) {
					cancel();
					return;
				}
				
				// move ride
				final Vector ridingDir = player.getLocation().getDirection().clone();
				
				// A downward look below -0.1 is capped at -0.5 (a look Y of -0.8 becomes -0.5,
				// -0.3 stays); otherwise Y is scaled by fallSpeed/20, so a look Y of 0.2 with
				// fallSpeed -10 becomes -0.1.
				ridingDir.setY(ridingDir.getY() < -.1 ? (ridingDir.getY() > -.5 ? ridingDir.getY() : -.5) : ((this.fallSpeed / 20d) * ridingDir.getY()));
				
				// The speed factor grows as Y drops: Y of -0.5 gives factor 1.0, Y of 0 gives 0.5.
				final Vector velocity = ridingDir.multiply(.5 - ridingDir.getY());
				
				ParseUtil.limitVelocity(ride, velocity);
				
				// Rising costs an extra 10: a velocity Y of 0.3 lowers fallSpeed by 10.3, while
				// -0.5 raises it by 0.5, which then drags later upward looks down.
				this.fallSpeed -= velocity.getY() + (velocity.getY() > 0 ? 10 : 0);
				
				// move armorstands
				final Location newLocation = player.getLocation();
				final float yawDiff = newLocation.getYaw() - this.previousLocation.getYaw();
				final double xDiff = newLocation.getX() - this.previousLocation.getX();
				final double yDiff = newLocation.getY() - this.previousLocation.getY();
				final double zDiff = newLocation.getZ() - this.previousLocation.getZ();
				
				this.previousLocation = newLocation;
				
				for (Entity stand : stands) {
					final Location loc = stand.getLocation().clone();
					loc.add(xDiff, yDiff, zDiff);
					
                                        // Each stand is first moved by the player's offset, then
                                        // turned around the player's current position by the yaw
                                        // change, which keeps its relative placement.
                                        stand.teleport(ParseUtil.rotateAround(player.getLocation(), loc, yawDiff));
                                    }
			}
		}.runTaskTimer(MBedwars.instance, 1, 1);

		// ride discards this list; the stands stay reachable only through spawnedEntities.
		return stands;
	}

	public static Entity spawnArmorStand(Location loc, float x, float y, float z, Team team) {
		// The banner's data value comes from the team's dye colour.
		final ItemStack item = new ItemStack(Material.BANNER, 1, (short) team.getDyeColor().getDyeData());
		final ArmorStand armorStand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
		armorStand.setHeadPose(new EulerAngle(x, y, z));
		armorStand.setGravity(false);
		armorStand.setVisible(false);
		armorStand.setHelmet(item);
		armorStand.setVisible(false);
		armorStand.teleport(armorStand);

		spawnedEntities.add(armorStand);

		return armorStand;
	}

	/**
	 * Removes every entity from every ride so far; running ride tasks are left alone.
	 */
	public static void clearEntities() {
		for (Entity e : spawnedEntities)
			e.remove();

		spawnedEntities.clear();
	}

}
