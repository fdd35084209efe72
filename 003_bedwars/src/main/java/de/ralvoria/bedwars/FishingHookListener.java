/*
 * Gives fishing-rod hooks a hit effect in arenas. When a hook shot by an arena player strikes an
 * enemy player in the same arena, the target takes 0.1 damage from the hook and is pushed away
 * from it. Runs only on version numbers above 11, and is skipped when the fishing module is
 * present but disabled.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.Version;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

public class FishingHookListener {

    public static void onProjectileHit(ProjectileHitEvent event) {
        if (Version.getCurrent().getVersionNumber() <= 11 || (event.getEntityType() != EntityType.FISHING_HOOK)) return;

        Projectile proj = event.getEntity();

        if ((proj.getShooter() == null) || !(proj.getShooter() instanceof Player)) return;

        Player damager = (Player) proj.getShooter();
        Arena2 arena = BedwarsUtil.getPlayerArena(damager);
        if (arena == null) return;

        FishingModule fishingModule = BedwarsUtil.extensionManager.get(FishingModule.class);
        if ((fishingModule != null) && fishingModule.isDisabled()) return;
        
        // getHitEntity is called through reflection
        try {
            // The hit entity is fetched by reflection. Any failure of the lookup or call lands in
            // the catch below and is printed.
            Entity entity = (Entity) ProjectileHitEvent.class.getMethod("getHitEntity").invoke(event);
            if ((entity == null) || (entity.getType() != EntityType.PLAYER)) return;

            Player damaged = (Player) entity;
            Arena2 arena2 = BedwarsUtil.getPlayerArena(damaged);
            // Players outside the shooter's arena and players on the shooter's own team are left
            // untouched.
            if ((arena2 == null) || (arena2 != arena) || (arena2.getTeam(damager) == arena2.getTeam(damaged))) return;

            damaged.damage(0.1, proj);
            // push the hit player away from the hook
            Vector vel = damaged.getLocation().toVector();

            {
                // Example: hook at (0, 64, 0) and player at (3, 64, 4) give (3, 0, 4). Normalized
                // this is (0.6, 0, 0.8), and with Y set to 0.3 the vector (0.6, 0.3, 0.8) is added
                // to the player's velocity.
                vel.subtract(proj.getLocation().toVector()).normalize().setY(0.3d);
            }

            damaged.setVelocity(damaged.getVelocity().add(vel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
