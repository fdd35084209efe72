// Stand-in server (no Minecraft server can be had here): what the server does each tick with explosives: primed TNT
// burns its fuse down, a fireball flies along its acceleration until it hits a block or a living entity; then it
// explodes: ExplosionPrimeEvent, EntityExplodeEvent (the blocks in its radius), the listed blocks become air and the
// living entities near it take explosion damage.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

public final class StandInExplosives {

    private StandInExplosives() {
    }

    /** One tick of every primed TNT and fireball of the worlds. */
    public static void tick(List<World> worlds) {
        for (World world : worlds)
            for (Entity entity : world.getEntities()) {
                if (entity.isDead())
                    continue;
                if (entity instanceof TNTPrimed) {
                    final TNTPrimed tnt = (TNTPrimed) entity;
                    tnt.setFuseTicks(tnt.getFuseTicks() - 1);
                    if (tnt.getFuseTicks() <= 0)
                        explode(tnt, tnt.isInsideVehicle() ? tnt.getVehicle().getLocation() : tnt.getLocation(), tnt.getYield());
                } else if (entity instanceof Fireball)
                    fly((Fireball) entity);
            }
    }

    /** Moves the fireball one tick along its acceleration, in steps of at most half a block; what it hits stops it. */
    private static void fly(Fireball fireball) {
        final Vector motion = fireball.getAcceleration().lengthSquared() > 0 ? fireball.getAcceleration() : fireball.getDirection();
        final int steps = Math.max(1, (int) Math.ceil(motion.length() * 2));
        final Location at = fireball.getLocation();
        for (int i = 0; i < steps; i++) {
            at.add(motion.clone().multiply(1D / steps));
            final Block block = at.getBlock();
            Entity hit = null;
            for (Entity near : at.getWorld().getNearbyEntities(at, 0.8, 0.8, 0.8))
                if (near instanceof LivingEntity && near != fireball.getShooter() && !near.isDead())
                    hit = near;
            if (hit != null || block.getType().isSolid()) {
                fireball.teleport(at);
                Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(fireball, hit, hit == null ? block : null, null));
                explode(fireball, at, fireball.getYield());
                return;
            }
        }
        fireball.teleport(at);
    }

    /** The explosion of the entity at the spot with that radius; the entity is gone afterwards. */
    public static void explode(Entity source, Location at, float radius) {
        source.remove();
        final ExplosionPrimeEvent prime = new ExplosionPrimeEvent(source, radius, false);
        Bukkit.getPluginManager().callEvent(prime);
        if (prime.isCancelled() || prime.getRadius() <= 0)
            return;
        final float r = prime.getRadius();
        final List<Block> blocks = new ArrayList<>();
        for (int x = (int) Math.floor(at.getX() - r); x <= at.getX() + r; x++)
            for (int y = (int) Math.floor(at.getY() - r); y <= at.getY() + r; y++)
                for (int z = (int) Math.floor(at.getZ() - r); z <= at.getZ() + r; z++) {
                    final Block block = at.getWorld().getBlockAt(x, y, z);
                    // Every block but air and bedrock inside the sphere is listed. A server
                    // instead casts rays that blast resistance weakens, so sturdy blocks there
                    // survive.
                    if (!block.getType().isAir() && block.getType() != Material.BEDROCK && block.getLocation().add(.5, .5, .5).distance(at) <= r)
                        blocks.add(block);
                }
        final EntityExplodeEvent event = new EntityExplodeEvent(source, at, blocks, 1F / r);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        // The listed blocks become air without drops, unlike a server, which drops them with the
        // event's yield as chance.
        for (Block block : event.blockList())
            block.setType(Material.AIR);
        // as on a server: the nearer, the harder; at 2 radii nothing
        for (Entity entity : at.getWorld().getNearbyEntities(at, 2 * r, 2 * r, 2 * r)) {
            final double impact = 1 - entity.getLocation().distance(at) / (2 * r);
            if (!(entity instanceof LivingEntity) || entity.isDead() || impact <= 0)
                continue;
            final LivingEntity living = (LivingEntity) entity;
            // A server also scales this by how much of the entity the blast can reach, then
            // applies armor and knockback; none of that happens here.
            final EntityDamageByEntityEvent damage = new EntityDamageByEntityEvent(source, living,
                    EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, (impact * impact + impact) / 2 * 7 * 2 * r + 1);
            Bukkit.getPluginManager().callEvent(damage);
            if (damage.isCancelled())
                continue;
            living.setLastDamageCause(damage);
            living.setHealth(Math.max(0, living.getHealth() - damage.getFinalDamage()));
        }
    }
}
