/*
 * Sets up a joining player. It injects a PlayerPacketManager and keeps it in
 * BedwarsUtil.openShops, where PlayerQuitListener uninjects it. It can blank the join message,
 * refreshes the session, sends anyone standing in an arena area to that arena's lobby, and records
 * name and login time in their properties. With auto-join on, a task 10 ticks later acts on the
 * configured arena according to the configured way, and an unknown arena name kicks the player at
 * once. A pending BungeeCord join is checked the same way and always cleared afterwards.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.message.Messages;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener {
	
	public static void onPlayerJoin(PlayerJoinEvent e){
		final Player p = e.getPlayer();
		// Stored per player so the quit handler can find and uninject it; DefaultConfig is added
		// as a listener only after injection.
		PlayerPacketManager openShop = new PlayerPacketManager(p);
		openShop.inject();
		BedwarsUtil.openShops.put(p, openShop);
		openShop.addListener(new DefaultConfig());
		
		// An empty string suppresses the broadcast join message.
		if(!ConfigValue.server_joinquitmessage_enabled)
			e.setJoinMessage("");
		
		BedwarsUtil.sessionManager.refreshPlayer(p, false);
		
		// A player who logs in inside an arena's area is moved to its lobby instead of being left
		// on the map.
		Arena arena = BedwarsUtil.getArenaAt(e.getPlayer().getLocation());
		
		if(arena != null)
			BedwarsUtil.sendToLobby(e.getPlayer(), arena, false);
		
		// Only players with the UpdateMessage permission see the notice, with the latest version
		// appended in blue.
		if(EntityUtil.hasPermission(p, Permission.UpdateMessage) && MBedwars.updater.isUpdateAvailable()){
			p.sendMessage(MessageBuilder.of(Messages.newUpdate)
					.done(p) + ChatColor.BLUE+" ["+MBedwars.updater.getLatestVersion()+"]");
		}

		// The callback gets the loaded properties; last_login holds epoch milliseconds as a
		// string.
		PlayerProperties.load(p, (properties) -> {
			properties.set("bedwars:username", p.getName());
			properties.set("bedwars:last_login", System.currentTimeMillis()+"");
		});
		
		// hide players
		BedwarsUtil.hideTabPlayers(p);

		// auto join
        if(ConfigValue.autojoin_enabled){
            final Arena ca = BedwarsUtil.getArenaByName(ConfigValue.autojoin_arena);

            if(ca != null){
                // Runs on the main thread after 10 ticks.
                Bukkit.getScheduler().scheduleSyncDelayedTask(MBedwars.instance, new Runnable(){
                    @Override
                    public void run(){
                        // A non-null result from getJoinIssue is the text of what blocks the join.
                        // Kick uses it as the kick reason, BungeeCord shows it and sends the
                        // player to the configured lobby server, and Nothing calls it and ignores
                        // the result.
                        if(ConfigValue.autojoin_way == Config.AutoJoin_SendBackWay.Kick){
                            final String msg = BedwarsUtil.getJoinIssue(p, ca);

                            if(msg != null)
                                p.kickPlayer(msg);

                        }else if(ConfigValue.autojoin_way == Config.AutoJoin_SendBackWay.BungeeCord){
                            String msg = BedwarsUtil.getJoinIssue(p, ca);

                            if(msg != null){
                                p.sendMessage(msg);
                                ServerSwitcher.send(p, ConfigValue.autojoin_way_bungeecord_lobby);
                            }
                        }else if(ConfigValue.autojoin_way == Config.AutoJoin_SendBackWay.Nothing)
                            BedwarsUtil.getJoinIssue(p, ca);
                    }
                }, 10L);
            }else{
                // The configured arena name did not resolve, so the player is kicked straight away
                // with its name filled into the "arena" placeholder.
                p.kickPlayer(MessageBuilder.of(Messages.NotFound_Arena)
                        .placeholder("arena", ConfigValue.autojoin_arena)
                        .done(p));
            }
        }

		// pending join?
        if(MBedwars.pendingJoinManager != null && MBedwars.pendingJoinManager.pendingArenas.containsKey(p.getUniqueId()) && MBedwars.isBungeeCordEnabled()){
            // Runs only when the manager exists, BungeeCord mode is on and an arena is pending for
            // this UUID.
            Bukkit.getScheduler().scheduleSyncDelayedTask(MBedwars.instance, new Runnable(){
                @Override
                public void run(){
                    Arena a = MBedwars.pendingJoinManager.pendingArenas.get(p.getUniqueId());
                    String msg = null;

                    // A null arena, or a player already in it, gives no message, so the player is
                    // not sent back.
                    if(a != null && !a.getPlayers().contains(p))
                        msg = BedwarsUtil.getJoinIssue(p, a);

                    if(msg != null){
                        p.sendMessage(msg);
                        MBedwars.lobbySender.sendBack(p);
                    }

                    // The entry is removed in every case, so each pending join is handled once.
                    MBedwars.pendingJoinManager.pendingArenas.remove(p.getUniqueId());
                }
            }, 10L);
        }
	}
}
