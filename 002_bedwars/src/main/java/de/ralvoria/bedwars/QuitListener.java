/*
 * Cleans up after a player leaves the server. It ejects their session, kicks them from any arena,
 * and gives the rage-quit achievement for leaving a running game. It also removes spectator
 * status, saves their data, and drops them from the plugin's per-player maps, scoreboards, caches
 * and rejoin tracking.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;

public class QuitListener {

    public static void handleQuit(PlayerQuitEvent event){
        final Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        // Destroy player gui
        PlayerSession gui = BedwarsGlobals.playerGuis.remove(player);
        
        if(gui != null)
            gui.eject();
        
        if(!ConfigValue.server_joinquitmessage_enabled)
            event.setQuitMessage("");
        
        // Check if player is in game
        Arena arena = BedwarsGlobals.getArenaOfPlayer(player);
        
        if(arena != null){
            arena.kickPlayer(player, KickReason.LEAVE);
            
            // The status is read after kickPlayer, so the achievement is given only if the arena
            // is still running once the player has been removed.
            if(arena.getStatus() == ArenaStatus.RUNNING){
            	PlayerAchievementsData.withAchievements(player, achievements -> achievements
            			.earn(DefaultPlayerAchievement.RAGE_QUIT));
            }
        }
        
        // Called for every quitting player, spectator or not.
        SpectatorManager.leave(player, KickSpectatorReason.LEAVE);
        
        // Save stuff
        RankingStore.saveDirtyFor(uuid);
        PlayerAchievementsData.saveDirtyFor(uuid);
        PlayerProperties.saveOne(uuid);
        
        BedwarsGlobals.playerDamageInfos.remove(player);
        BedwarsGlobals.hookManager.get(PlayerScoreboardHandler.class).removePlayer(player);
        BedwarsGlobals.guiManager.unregister(player);
        BedwarsGlobals.scoreboardHandler.hide(player);
        
        DeathEventManager.pendingDeathEvents.remove(player);
        BedwarsGlobals.storage.getCache().invalidate(uuid);
        BedwarsGlobals.rejoinManager.handleQuit(player);
        ArmorHider.resetArmor(player);
    }
}
