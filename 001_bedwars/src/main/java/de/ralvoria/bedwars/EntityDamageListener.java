/*
 * onEntityDamage runs at HIGH priority and skips events that are already cancelled. Player damage
 * is checked first; only if the event is still uncancelled and has an entity as its cause does
 * onEntityDamageByEntity run. That method scales explosion damage and schedules knockback for any
 * explosive first, then resolves the responsible player and cancels hits outside a running shared
 * match or between teammates. It records the last damage on the victim and, for magnetic-shoe
 * wearers, replaces a non-lethal hit with the same damage dealt one tick later. The damage info
 * stored in player metadata and the shoe marker on the victim are the state that ties these steps
 * to later ticks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;

import java.time.Duration;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Explosive;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.Vector;

/**
 * Central handler for entity-on-entity damage: it scales explosion damage and knockback, then
 * decides whether the hit is allowed for arena players. Before that, any damage to an arena player
 * is checked: none for spectators, outside a running match, during the respawn protection or from a
 * fall onto the rescue platform, and fall damage is scaled.
 */
public class EntityDamageListener implements Listener {

    /**
     * Metadata marker that tells the hit-handling code a damage event comes from the delayed
     * magnet-shoe damage, so that event is not delayed a second time.
     */
    private static final String MAGNET_SHOE_DMG_KEY = "mbedwars:expected_magnet_shoe_dmg";

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent e){
        if(e.getEntityType() == EntityType.PLAYER)
            handlePlayerDamage((Player) e.getEntity(), e);

        // Runs after the player checks, so a hit cancelled there never reaches the PvP logic.
        if(!e.isCancelled() && e instanceof EntityDamageByEntityEvent)
            onEntityDamageByEntity((EntityDamageByEntityEvent) e);
    }

    private static void handlePlayerDamage(Player player, EntityDamageEvent e){
        final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);

        // Spectators take no damage anywhere; arena players take none while their arena's status
        // is not RUNNING.
        if(SpectatorManager.isSpectating(player) || (arena != null && arena.getStatus() != ArenaStatus.RUNNING)){
            e.setCancelled(true);
            return;
        }

        // Players in no arena get no further damage rules from this listener.
        if(arena == null)
            return;

        // anti rescue platform fall damage
        if(Config2.rescueplatform_nodamage && e.getCause() == EntityDamageEvent.DamageCause.FALL &&
                Config2.rescueplatform_material.matches(player.getLocation().getBlock().getRelative(BlockFace.DOWN))){
            e.setCancelled(true);
            return;
        }

        // protection after a respawn
        final Instant respawnTime = ServiceRegistry.playerMetadata.get(player, PlayerAction.MetadataKey.LAST_RESPAWN_TIME);

        // Elapsed time is compared in whole seconds: with respawn_protection 3, a hit 2.9 s after
        // respawning gives getSeconds() 2 and is cancelled, while at 3.0 s it goes through. Void
        // damage is exempt from this protection.
        if(respawnTime != null && Duration.between(respawnTime, Instant.now()).getSeconds() < Config2.respawn_protection
                && e.getCause() != EntityDamageEvent.DamageCause.VOID){
            e.setCancelled(true);
            return;
        }

        // A multiplier of zero or less cancels fall damage; otherwise it scales it, e.g. 4 damage
        // with 0.5 becomes 2.
        if(e.getCause() == EntityDamageEvent.DamageCause.FALL){
            if(Config2.fall_damage_multiplier <= 0)
                e.setCancelled(true);
            else
                e.setDamage(e.getDamage() * Config2.fall_damage_multiplier);
        }
    }

    public static void onEntityDamageByEntity(EntityDamageByEntityEvent e){
        final Entity entity = e.getEntity();
        final Entity damager = e.getDamager();
        final Player opponent = BukkitLookup.getResponsiblePlayer(damager);

        // handle explosive effects
        if(damager instanceof Explosive && entity.getType() == EntityType.PLAYER)
            applyExplosiveMultipliers(e, (Player) entity, damager);

        // Explosion scaling above has already run for every damager; without a responsible player
        // nothing else is decided here.
        if (opponent == null) {
            return;
        }

        // show damage notification
        if (damager instanceof Projectile && entity.getType() == EntityType.PLAYER) {
            // The notice uses the final damage as it stands now and is sent before the spectator
            // and arena checks below.
            notifyArrowDamage(damager, (Player) entity, opponent, e.getFinalDamage());
        }

        // cancel if spectating
        if (SpectatorManager.isSpectating(opponent)) {
            // A spectating attacker never deals damage.
            e.setCancelled(true);
            return;
        }

        final Arena2 attackerArena = BedwarsGlobals.getArenaOfPlayer(opponent);

        // Attackers outside any arena are not restricted by the rules that follow.
        if(attackerArena == null)
            return;

        // Arena players can never hurt villagers, whatever the arena status.
        if(entity.getType() == EntityType.VILLAGER){
            e.setCancelled(true);
            return;
        }

        // handle pvp events
        if(attackerArena.getStatus().isLobby()){
            // While the attacker's arena is in a lobby status, every hit they deal is cancelled.
            e.setCancelled(true);
            return;
        }
        
        if(entity.getType() == EntityType.PLAYER){
            final Player victim = (Player) entity;
            final Arena2 victimArena = BedwarsGlobals.getArenaOfPlayer(victim);
            
            // The victim must be in the very same arena object, and that arena must be RUNNING.
            if(victimArena == null || victimArena != attackerArena || attackerArena.getStatus() != ArenaStatus.RUNNING){
                e.setCancelled(true);
                return;
            }

            // Teammates are found by comparing the team objects that the arena returns for both
            // players.
            if(attackerArena.getPlayerTeam(opponent) == attackerArena.getPlayerTeam(victim)){
                // Same-team hits are cancelled, except a player hit by their own explosive
                // (fireball jumping). That hit is set to 0 damage instead, so the event
                // stays uncancelled and the scheduled knockback from applyExplosiveMultipliers
                // still runs.
                if(opponent == victim && e.getDamager() instanceof Explosive)
                    e.setDamage(0);
                else
                    e.setCancelled(true);

                return;
            }

            // On servers with minor version 12 or newer, a hit that deals zero damage is raised to
            // 0.1.
            if(ServerVersion.getCurrentHandler().getMinorVersion() >= 12 && e.getDamage() == 0)
                e.setDamage(0.1);
            
            // Attacker, event and time are stored before the magnet-shoe decision below, so a hit
            // that gets delayed is still recorded.
            ServiceRegistry.playerMetadata.set(
                    victim, PlayerAction.MetadataKey.LAST_DAMAGE,
                    new PlayerDamageInfo(
                            opponent,
                            e,
                            System.currentTimeMillis()
                    )
            );
            
            // Only non-lethal hits get the shoe treatment: with 10 health and 4 final damage, 6 >
            // 0 qualifies; lethal hits pass unchanged.
            if(victim.getHealth() - e.getFinalDamage() > 0){
                // Without the marker this is an original hit; with it, this is the re-applied
                // damage, which passes through and clears the marker.
                if(!victim.hasMetadata(MAGNET_SHOE_DMG_KEY)){
                    if(BedwarsGlobals.isWearingMagneticShoes(victim)){
                        // The original event is cancelled and only its final damage amount is
                        // dealt again one tick later.
                        e.setCancelled(true);
                        PlayerAchievements.acquireForPlayer(victim, achievements -> achievements.earn(DefaultPlayerAchievement.USE_MAGNET_SHOES));
                        Bukkit.getScheduler().scheduleSyncDelayedTask(MBedwars.instance, new Runnable(){
                            
                            @Override
                            public void run(){
                                // The marker is set just before the damage call and removed right
                                // after, so only events raised by that call see it.
                                victim.setMetadata(MAGNET_SHOE_DMG_KEY, new FixedMetadataValue(MBedwars.instance, true));
                                victim.damage(e.getFinalDamage());
                                victim.removeMetadata(MAGNET_SHOE_DMG_KEY, MBedwars.instance);
                            }
                        }, 1L);
                    }
                } else
                    victim.removeMetadata(MAGNET_SHOE_DMG_KEY, MBedwars.instance);
            }
        }
    }

    private static void applyExplosiveMultipliers(EntityDamageByEntityEvent e, Player victim, Entity explosive){
        // Fireballs use the fireball_* settings, every other explosive uses the explosive_*
        // settings.
        final boolean isFireball = explosive instanceof Fireball;

        float multDamage = !isFireball ? Config2.explosive_multiplier_damage : Config2.fireball_multiplier_damage;
        float addKnockbackY = !isFireball ? Config2.explosive_add_knockback_y : Config2.fireball_add_knockback_y;
        float multKnockbackY = !isFireball ? Config2.explosive_multiplier_knockback_y : Config2.fireball_multiplier_knockback_y;
        float multKnockbackXZ = !isFireball ? Config2.explosive_multiplier_knockback_xz : Config2.fireball_multiplier_knockback_xz;
        // Knockback is changed only if a setting differs from its neutral value: add 0,
        // multipliers 1.
        boolean applyKnockback = !(addKnockbackY == 0f && multKnockbackY == 1f && multKnockbackXZ == 1f);

        // handle tnt sheep
        if(ServiceRegistry.playerMetadata.hasMarker(explosive, PlayerAction.ViewType.SPECIALITEM_TNTSHEEP))
            multDamage = Config2.tntsheep_damage_multiplier;

        // apply
        if((multDamage != 1 || applyKnockback) && BedwarsGlobals.getArenaOfPlayer(victim) != null){
            // Only victims in an arena are scaled: 6 damage with multiplier 1.5 becomes 9.
            e.setDamage(multDamage * e.getDamage());

            if(applyKnockback){
                // Runs as a task on a later tick, so the event's final cancelled state is known
                // and the velocity is set after the hit itself has been processed.
                Bukkit.getScheduler().runTask(MBedwars.instance, () -> {
                    if(e.isCancelled())
                        return;

                    // The push points from the explosion to half a block above the player's feet
                    // and is normalized to length 1. XZ are then multiplied, and Y becomes add +
                    // y·mult: y 0.6, mult 1.5, add 0.2 gives 1.1.
                    final Vector v = victim.getLocation()
                            .add(0d, 0.5, 0d)
                            .toVector()
                            .subtract(explosive.getLocation().toVector());

                    v.normalize();

                    v.setX(v.getX() * multKnockbackXZ);
                    v.setY(addKnockbackY + v.getY() * multKnockbackY);
                    v.setZ(v.getZ() * multKnockbackXZ);

                    ParseUtil.limitVelocity(victim, v);
                });
            }
        }
    }

    private static void notifyArrowDamage(final Entity arrow, final Player victim, final Player attacker, final double damage) {
        // No notice is sent unless both players are in the same arena and on different teams.
        final Arena2 victimArena = BedwarsGlobals.getArenaOfPlayer(victim);
        final Arena2 attackerArena = BedwarsGlobals.getArenaOfPlayer(attacker);

        // check for arena
        if (victimArena == null || victimArena != attackerArena
                || attackerArena.getPlayerTeam(attacker) == attackerArena.getPlayerTeam(victim))
            return;

        // notify message
        if (arrow.getType() == EntityType.ARROW) {
            // Only arrows trigger the notice. Remaining health is rounded to one decimal and
            // floored at 0: 7.0 − 3.46 = 3.54, ×10 rounds to 35, giving 3.5.
            final double healthPoints = Math.max(Math.round((victim.getHealth() - damage) * 10d)/10d, 0.0);

            MessageBuilder.ofConfig(Message.Arrow_Damage)
                    .setPlaceholder("target", ParseUtil.getPlayerDisplayName(victim))
                    .setPlaceholder("targetcolor", attackerArena.getPlayerTeam(victim).getBungeeChatColor())
                    .setPlaceholder("health", healthPoints)
                    .send(attacker);
        }
    }
}
