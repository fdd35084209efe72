/*
 * Keeps armor hiding in step with invisibility for arena players while ArmorHider is active.
 * Gaining invisibility hides the player's armor in the arena and may earn the invisibility
 * achievement; losing it, or having all effects cleared, shows the armor again. Effect changes
 * already cancelled are ignored.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffectType;

public class PotionEffectHandler {

    public static void onPotionEffect(EntityPotionEffectEvent e){
        if(e.isCancelled() || !ArmorHider.isActive())
            return;

        if(e.getEntityType() == EntityType.PLAYER){
            final Player p = (Player) e.getEntity();
            final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(p);

            if(arena == null)
                return;

            if(e.getAction() == EntityPotionEffectEvent.Action.ADDED){
                if(e.getNewEffect().getType().equals(PotionEffectType.INVISIBILITY)){
                    // The achievement is skipped for exempt players and for effects whose cause is
                    // PLUGIN.
                    ArmorHider.hideArmorInArena(p, arena);

                    // invis potion achievement
                    if(!arena.getAchievementExemptPlayers().contains(p) && e.getCause() != EntityPotionEffectEvent.Cause.PLUGIN)
                        PlayerAchievements.loadAndAcquireForPlayer(p, achievements -> achievements.earn(DefaultPlayerAchievement.USE_INVIS_POTION));
                }
            } else if(e.getAction() == EntityPotionEffectEvent.Action.REMOVED){
                // A clear shows the armor without checking which effects were removed, even if
                // invisibility was not among them.
                if(e.getOldEffect().getType().equals(PotionEffectType.INVISIBILITY))
                    ArmorHider.showArmorInArena(p, arena);
            } else if(e.getAction() == EntityPotionEffectEvent.Action.CLEARED)
                ArmorHider.showArmorInArena(p, arena);
        }
    }
}
