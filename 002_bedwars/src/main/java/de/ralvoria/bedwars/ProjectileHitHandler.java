/*
 * Gives fishing hooks hit and knockback between enemy players in the same arena on servers above
 * minor version 11, unless the OldCombat hook is enabled. A hook hitting a player on another team
 * deals 0.1 damage attributed to the hook and pushes the victim away from it with a fixed upward
 * component.
 */
package de.ralvoria.bedwars;


import java.lang.reflect.Method;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

public class ProjectileHitHandler {

    public static void onProjectileHit(final ProjectileHitEvent e) {
        if (VersionAdapter.getServerInfo().getMinorVersion() <= 11 || e.getEntityType() != EntityType.FISHING_HOOK)
            return;

        final Projectile p = e.getEntity();

        if (p.getShooter() == null || !(p.getShooter() instanceof Player))
            return;

        final Player player = (Player) p.getShooter();
        final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);

        if (arena == null)
            return;

        // oldcombat support
        final OldCombatHook oldcombat = BedwarsGlobals.hookManager.getByType(OldCombatHook.class);

        if (oldcombat != null && oldcombat.isEnabled())
            return;

        // getHitEntity is called via reflection
        try {
            // getHitEntity is looked up by reflection at call time; any failure is printed and the
            // hit is ignored.
            final Method method = ProjectileHitEvent.class.getMethod("getHitEntity");
            final Entity hitEntity = (Entity) method.invoke(e);

            if (hitEntity == null || hitEntity.getType() != EntityType.PLAYER)
                return;

            final Player victim = (Player) hitEntity;
            final Arena2 arena2 = BedwarsGlobals.getArenaOfPlayer(victim);

            // Victims in no arena, in another arena or on the shooter's team are skipped.
            if (arena2 == null || arena2 != arena || arena.getPlayerTeam(player) == arena.getPlayerTeam(victim))
                return;

            // register a small hit from the hook
            victim.damage(0.1d, p);

            // knockback
            final Vector dirVec = victim.getLocation().toVector();
            // The hook-to-victim direction is normalized, then Y is set to 0.3, e.g. a hook 3
            // blocks west on the same level gives (1, 0.3, 0).
            dirVec.subtract(p.getLocation().toVector())
                    .normalize()
                    .setY(0.3);

            // The push is added to the current velocity, and the sum goes to
            // ParseUtil.limitVelocity to be applied.
            ParseUtil.limitVelocity(victim, victim.getVelocity().add(dirVec));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
