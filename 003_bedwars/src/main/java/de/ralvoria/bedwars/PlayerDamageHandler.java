/*
 * Handles entity-on-entity damage for the arena game. onDamageByEntity first resolves the
 * responsible player through getPlayerSource and scales explosion and fireball damage and
 * knockback on arena players. It then lets permitted players outside arenas break ranking statues,
 * and blocks spectator hits, hits on villagers, and hits between players who aren't enemies in the
 * same running arena. For valid player hits it records the hit in DamageListener.lastDamages and
 * handles magnet shoes, with pendingKnockbacks carrying state into a task one tick later.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.config.RankingStatueConfig;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.game.stats.RankingStatue;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Explosive;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class PlayerDamageHandler {

    /**
     * Players whose magnet-shoe hit was cancelled and then re-applied a tick later. While a player
     * is listed, their next non-lethal player hit skips the magnet-shoe check and takes them off
     * the list.
     */
    private static List<Player> pendingKnockbacks = new ArrayList<>();

    public static void onDamageByEntity(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        Player damager = null;
        Entity damagerE = event.getDamager();

        // The damager stays null for anything that isn't a player or a player-shot projectile,
        // such as a mob attack. Those hits only reach the explosive scaling below before
        // returning.
        if (damagerE instanceof Player) damager = (Player) damagerE;
        else if (damagerE instanceof Projectile) damager = getPlayerSource(damagerE);

        // explosives
        if ((damagerE instanceof Explosive) && (victim instanceof Player)) {
            boolean fireball = (damagerE instanceof Fireball);

            // Explosives that aren't fireballs use the explosive multiplier pair, and fireballs
            // use their own pair.
            float multiDamage = !fireball ? ConfigValue.explosive_multiplier_damage : ConfigValue.fireball_multiplier_damage;
            float multiKnocback = !fireball ? ConfigValue.explosive_multiplier_knockback : ConfigValue.fireball_multiplier_knockback;

            // Nothing changes when both multipliers are 1 or the victim is outside any arena.
            // Otherwise the damage is scaled, e.g. 4.0 damage with multiplier 1.5 becomes 6.0.
            if (((multiDamage != 1f) || (multiKnocback != 1f)) && (BedwarsUtil.getPlayerArena((Player) victim) != null)) {
                event.setDamage(multiDamage * event.getDamage());

                if (multiKnocback != 1f)
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (event.isCancelled()) return;

                            Vector vector = victim.getVelocity().clone();

                            vector.multiply(multiKnocback);
                            victim.setVelocity(vector);
                        }
                    }.runTask(MBedwars.instance);
            }
        }

        if (damager == null)
            return;

        // break ranking statue
        if (EntityUtil.hasPermission(damager, Permission.Break_RankStatue) && event.getEntityType().name().equals("ARMOR_STAND") && (BedwarsUtil.getPlayerArena(damager) == null)) {
            ArmorStand stand = (ArmorStand) victim;

            for (RankingStatue statue : new ArrayList<>(BedwarsUtil.rankingStatues))
                if ((statue.getArmorStand() != null) && statue.getArmorStand().equals(stand)) {
                    SoundEffects.BREAK_TOPSTATUE.play(stand.getLocation());
                    statue.remove();
                    statue.setLocation(null);
                    RankingStatueConfig.save();
                    return;
                }
        }

        // rest (spectator, arena)
        if (ArenaPlayers.spectators.containsKey(damager)) {
            event.setCancelled(true);
            return;
        }

        Arena2 arena = BedwarsUtil.getPlayerArena(damager);

        if (arena == null)
            return;

        // players vs villagers
        if (victim.getType() == EntityType.VILLAGER) {
            event.setCancelled(true);
            return;
        }

        // cancel damage outside the same running arena
        if (victim.getType() == EntityType.PLAYER) {
            Player p2 = (Player) victim;
            Arena2 arena2 = BedwarsUtil.getPlayerArena(p2);

            // Cancels hits on players who are in no arena or in another arena, and any hit while
            // the arena isn't in its running phase.
            if (arena2 == null || arena2 != arena || arena.getStatus() != ArenaStatus.Running) {
                event.setCancelled(true);
                return;
            }

            // player vs player
            if (arena.getTeam(damager) == arena.getTeam(p2)) {
                event.setCancelled(true);
                return;
            }

            if (Version.getCurrent().getVersionNumber() >= 12 && event.getDamage() == 0)
                event.setDamage(0.1);

            // remember the last damage
            DamageListener.lastDamages.put(p2, new DamageListener.DamageRecord(p2, damager, event.getCause(), (event.getDamager() instanceof Projectile) ? ((Projectile) event.getDamager()) : null));

            // Only hits that leave the victim alive reach the magnet-shoe logic. For example, 6
            // health against 6 final damage fails the check, so lethal hits are never delayed.
            if (EntityUtil.getHealth(p2) - event.getFinalDamage() > 0) { // ensure the player is able to accept this damage
                // magnet shoes
                if (!pendingKnockbacks.contains(p2)) {
                    // Magnet shoes cancel the hit and award the achievement. One tick later the
                    // task lists p2 as pending and re-applies the event's final damage through the
                    // version layer.
                    if (BedwarsUtil.hasMagnetShoes(p2)) {
                        event.setCancelled(true);
                        PlayerAchievements.load(p2, achievements -> achievements.earn(DefaultPlayerAchievement.USE_MAGNET_SHOES));

                        Bukkit.getScheduler().scheduleSyncDelayedTask(MBedwars.instance, new Runnable() {
                            @Override
                            public void run() {
                                pendingKnockbacks.add(p2);

                                Version.getCurrent().applyDamage(victim, (float) event.getFinalDamage());
                            }
                        }, 1L);
                    }
                } else
                    pendingKnockbacks.remove(victim);
            }
        }
    }

    /**
     * Returns the entity itself when it is a player, or a projectile's shooter when that shooter
     * is a player. Anything else, such as an arrow from a skeleton, gives null.
     */
    public static Player getPlayerSource(Entity e) {
        // player
        if (e.getType() == EntityType.PLAYER)
            return (Player) e;

        // projectile
        if (e instanceof Projectile) {
            Projectile proj = (Projectile) e;

            if (proj.getShooter() instanceof Player)
                return (Player) proj.getShooter();
        }

        return null;
    }

}
