/*
 * Keeps armour visibility in step with invisibility for arena players while HiddenArmorManager is
 * active. Gaining invisibility hides the armour; losing it, or having all effects cleared, shows
 * it again. A non-spectator who gains invisibility from any cause other than a plugin also earns
 * the invisibility-potion achievement.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffectType;

public class PotionInvisibilityListener implements Listener {

    @EventHandler(priority= EventPriority.MONITOR)
    public void onPotionEffect(EntityPotionEffectEvent e){
        // MONITOR handlers run after the other priorities, so the cancelled flag read here is
        // final and cancelled changes never touch armour.
        if (e.isCancelled() || !HiddenArmorManager.isActive() || e.getEntityType() != EntityType.PLAYER)
            return;

        Player p = (Player) e.getEntity();

        Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(p);
        if (arena == null)
            return;

        if (e.getAction() == EntityPotionEffectEvent.Action.ADDED) {
            if (e.getNewEffect().getType().equals(PotionEffectType.INVISIBILITY)) {
                HiddenArmorManager.hideArmor(p, arena);

                // Plugin-applied invisibility does not count toward the achievement.
                if (!SpectatorManager.isSpectating(p) &&
                        e.getCause() != EntityPotionEffectEvent.Cause.PLUGIN) {
                    PlayerAchievements.loadAndAcquireForPlayer(p, (achievements) -> {
                        achievements.earn(DefaultPlayerAchievement.USE_INVIS_POTION);
                    });
                }
            }
        } else if (e.getAction() == EntityPotionEffectEvent.Action.REMOVED) {
            if (e.getOldEffect().getType().equals(PotionEffectType.INVISIBILITY))
                HiddenArmorManager.showArmor(p, arena);
        } else if (e.getAction() == EntityPotionEffectEvent.Action.CLEARED) {
            // CLEARED carries no single effect, so armour is shown without checking whether
            // invisibility was among the cleared effects.
            HiddenArmorManager.showArmor(p, arena);
        }
    }
}
