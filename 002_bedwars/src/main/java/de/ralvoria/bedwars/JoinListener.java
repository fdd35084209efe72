/*
 * Handles a player joining in two passes. handleJoin sets up per-player state: it creates and
 * injects a PlayerSession kept in playerGuis, refreshes the bungee channel and tells admins about
 * updates. It also flushes pending data and records the name, login time and login metadata.
 * handleJoinAutoJoin resets the player's stored state and moves anyone who spawned inside an arena
 * out of it. It then refreshes the tab list and, when auto-join is on, adds the player to the
 * configured arena after a short delay.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.metadata.FixedMetadataValue;

public class JoinListener {

    public static void handleJoin(PlayerJoinEvent event){
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        
        // An empty join message suppresses the broadcast; this runs before the online check, so it
        // applies even when the method returns early.
        if(!ConfigValue.server_joinquitmessage_enabled)
            event.setJoinMessage("");
        
        if(!player.isOnline())
            return;
        
        // The session is injected before it is stored, so playerGuis only holds sessions that were
        // set up; QuitListener removes and ejects it.
        PlayerSession session = new PlayerSession(player, SessionState.INSTANCE);
        session.inject();
        
        BedwarsGlobals.playerGuis.put(player, session);
        BedwarsGlobals.bungeeChannel.refresh();
        
        // notify admins about a new update
        if(Permissions.ADMIN.has(player) && MBedwars.gameTicker.isUpdateAvailable()){
            player.sendMessage(
                    MessageBuilder.ofConfig(Message.newUpdate).done(player)+
                    ChatColor.BLUE+" ["+MBedwars.gameTicker.getLatestVersion()+"]");
        }
        
        // Data still marked dirty for this UUID is written out before the new values below are
        // set.
        PlayerStatsData.saveDirtyFor(uuid, true);
        PlayerProperties.saveIfDirty(uuid, true);
        PlayerAchievementsData.saveDirtyFor(uuid, true);
        
        // The properties are written once they have loaded, which may be after this method
        // returns; the timestamp is stored as a string of milliseconds.
        PlayerProperties.whenLoadedAsync(player, props -> {
        	props.set("bedwars:username", player.getName());
        	props.set("bedwars:last_login", ""+System.currentTimeMillis());
        });
        
        // Login time in milliseconds, kept as player metadata owned by the plugin instance.
        player.setMetadata("mbedwars:login_time", new FixedMetadataValue(MBedwars.instance, System.currentTimeMillis()));
    }

    public static void handleJoinAutoJoin(PlayerJoinEvent event){
        final Player player = event.getPlayer();
        
        if(!player.isOnline())
            return;
        
        BedwarsGlobals.playerStateStore.refreshPlayer(player, true, false);

        // A player whose join location lies inside an arena is sent to the hub or lobby instead of
        // staying in a game area.
        if(BedwarsGlobals.getArenaAt(event.getPlayer().getLocation()) != null)
            BedwarsGlobals.teleportToHubOrLobby(event.getPlayer(), false);
        
        // Update tablist
        ParseUtil.refreshTabList(player);
        
        // Stops when the rejoin manager has handled the player, or when auto-join is off or set to
        // only send back; only autojoin_enabled true with autojoin_only_send_back false continues.
        if(BedwarsGlobals.rejoinManager.handleJoin(player) ||
        		!(ConfigValue.autojoin_enabled && !ConfigValue.autojoin_only_send_back))
        	return;
        
        // If the configured arena is missing, the player is kicked with the NotFound_Arena message
        // naming that arena.
        final Arena2 arena = BedwarsGlobals.getLocalArena(ConfigValue.autojoin_arena);
            
        if(arena != null){
            // The add runs 10 ticks later and first re-checks that the player is still online,
            // since they may leave in between.
            Bukkit.getScheduler().scheduleSyncDelayedTask(MBedwars.instance, new Runnable(){

                @Override
                public void run(){
                    if(!player.isOnline())
                        return;

                    // tryAddPlayer returns null on success and a reason otherwise. On failure,
                    // Kick kicks with the reason, BungeeCord shows it and sends the player to the
                    // configured lobby server, and Nothing only shows it.
                    if(ConfigValue.autojoin_way == Config.AutoJoin_SendBackWay.Kick){
                        String msg = arena.tryAddPlayer(player, AddPlayerCause.AUTO_JOIN);
                                
                        if(msg != null)
                            player.kickPlayer(msg);
                    }else if(ConfigValue.autojoin_way == Config.AutoJoin_SendBackWay.BungeeCord){
                        String msg = arena.tryAddPlayer(player, AddPlayerCause.AUTO_JOIN);
                                
                        if(msg != null){
                            player.sendMessage(msg);
                            BedwarsGlobals.bungeeChannel.sendToServer(player, ConfigValue.autojoin_way_bungeecord_lobby);
                        }
                    }else if(ConfigValue.autojoin_way == Config.AutoJoin_SendBackWay.Nothing){
                        String msg = arena.tryAddPlayer(player, AddPlayerCause.AUTO_JOIN);
                                
                        if(msg != null)
                            player.sendMessage(msg);
                    }
                }
            }, 10L);
        }else
            player.kickPlayer(MessageBuilder.ofConfig(Message.NotFound_Arena).placeholder("arena", ConfigValue.autojoin_arena).done(player));
    }
}
