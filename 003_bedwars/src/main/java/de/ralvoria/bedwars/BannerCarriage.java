/*
 * Seats the player on a spawned snowball and places two invisible armor stands wearing banners in
 * the team's dye colour beside them, then a per-tick task steers the snowball along the player's
 * view and drags both stands along with the player's movement and turning. Every spawned snowball
 * and stand goes into one shared static list, and removeAll removes all of them at once. On
 * version numbers of 7 or below nothing is spawned.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.versions.Version;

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

public class BannerCarriage {

    /**
     * Shared by every ride started; it only shrinks when removeAll runs.
     */
    private static final List<Entity> spawnedEntities = new ArrayList<>();


    public static void start(Player player, Team team) {
        BannerCarriage.createRide(player, team);
    }


    /**
     * Returns the two banner stands, or an empty list when the version check stops the ride before
     * anything spawns.
     */
    private static List<Entity> createRide(final Player player, final Team team) {
        if (Version.getCurrent().getVersionNumber() <= 7)
            return new ArrayList<>();

        // Yaw and pitch are zeroed so the stands' fixed X offsets and head poses start out
        // matching a known facing, before any yaw deltas are applied.
        Location loc = player.getLocation().clone();
        loc.setYaw(0);
        loc.setPitch(0);

        player.teleport(loc);

        Snowball snowball = (Snowball) player.getWorld().spawnEntity(loc, EntityType.SNOWBALL);

        player.spigot().setCollidesWithEntities(false); // passenger fix
        snowball.setPassenger(player);

        spawnedEntities.add(snowball);

        // Puts the first stand 2 blocks toward negative X, and the second 4 blocks on from there,
        // so they sit 2 blocks either side of the player with mirrored head poses.
        loc.add(-2, 0, 0);

        List<Entity> riders = new ArrayList<>();

        riders.add(BannerCarriage.createBannerStand(loc.clone(), 0, 1.4F, 1.1F, team));
        riders.add(BannerCarriage.createBannerStand(loc.clone().add(4, 0, 0), 0, -1.4F, -1.1F, team));
        
        new BukkitRunnable() {
        	
        	// A null value marks the first run, which only records the player's position so that
        	// later runs have a base for their deltas.
        	Location lastLocation = null;
        	double fallSpeed = 0;

         	@Override
            public void run() {
         		if (lastLocation != null) {
         			// The ride ends once the player is off the snowball, or it is gone.
         			if (snowball.getPassenger() == null) {
         				cancel();
         				return;
         			}

         			// apply movement
         			Vector director = player.getLocation().getDirection().clone();
         			double newY;

         			// Looking down past -0.1 dives, using the look's Y clamped at -0.5 (look Y
         			// -0.3 gives -0.3, -0.8 gives -0.5); otherwise Y is fallSpeed/20 times the
         			// look's Y.
         			if (director.getY() < -0.1) {
         				if (director.getY() > -0.5)
         					newY = director.getY();
         				else
         					newY = -0.5;
         			} else
         				newY = (fallSpeed / 20D) * director.getY();

         			director = director.setY(newY);
            
         			// slow down
         			director = director.multiply(0.5 - director.getY());

         			// apply speed
         			EntityUtil.setVelocity(snowball, director);

         			// A negative Y raises fallSpeed, while a positive Y lowers it by Y plus 10,
         			// which feeds the non-diving branch on the next run.
         			fallSpeed -= director.getY() + (director.getY() > 0 ? 10 : 0);

         			// rotate and move all riding entities
         			Location loc = player.getLocation();
         			float deltaYaw = loc.getYaw() - lastLocation.getYaw();
         			double deltaX = loc.getX() - lastLocation.getX();
         			double deltaY = loc.getY() - lastLocation.getY();
         			double deltaZ = loc.getZ() - lastLocation.getZ();

         			// Updated only after all deltas are taken, so each run measures movement since
         			// the previous run.
         			lastLocation = loc;

         			// Each stand is shifted by the player's movement, then rotated about the
         			// player's current location by the yaw change.
         			for (Entity rider : riders) {
         				Location riderLoc = rider.getLocation().clone();

         				riderLoc.add(deltaX, deltaY, deltaZ);

         				rider.teleport(BedwarsUtil.rotateLocation(player.getLocation(), riderLoc, deltaYaw));
         			}
            
         		} else
         			this.lastLocation = player.getLocation();
            }
        }.runTaskTimer(MBedwars.plugin, 1, 1);
        
        return riders;
    }

    /**
     * The banner's damage value comes from the team's dye data, and the three floats are head-pose
     * angles in radians; the stand is gravity-free, invisible and recorded in the shared list.
     */
    public static Entity createBannerStand(Location loc, float minusX, float minusY, float minusZ, Team team) {
        ItemStack item = new ItemStack(Material.BANNER, 1, (short) team.getDyeColor().getDyeData());
        ArmorStand as = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);

        as.setHeadPose(new EulerAngle(minusX, minusY, minusZ));
        as.setGravity(false);
        as.setVisible(false);
        as.setHelmet(item);
        as.setVisible(false);
        as.teleport(as);

        spawnedEntities.add(as);

        return as;
    }

    /**
     * Removes every tracked entity from every ride and empties the list, so later calls only
     * affect entities spawned after this one.
     */
    public static void removeAll() {
    	for (Entity e : spawnedEntities)
    		e.remove();
    	
    	spawnedEntities.clear();
    }
}
