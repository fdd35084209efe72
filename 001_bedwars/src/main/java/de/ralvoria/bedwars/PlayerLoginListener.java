package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Logins while automatic joining is enabled: as the players go straight into the arena, nobody may
 * come in while the plugin is still starting, and, unless allowed to join full lobbies, nobody may
 * come in while the arena's lobby is full.
 */
public class PlayerLoginListener implements Listener {

	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerLogin(PlayerLoginEvent event){
		// Logins already refused by the server or another plug-in are left as they are.
		if(event.getResult() != PlayerLoginEvent.Result.ALLOWED)
			return;

		// With autojoin off or in send-back-only mode, logins are never refused here.
		if(!Config2.autojoin_enabled || Config2.autojoin_only_send_back)
			return;

		final Player player = event.getPlayer();

		if(MBedwars.getState() != PluginState.RUNNING){
			event.disallow(PlayerLoginEvent.Result.KICK_OTHER, MessageBuilder.ofConfig(Message.Motd_Loading).done(player));
			return;
		}

		final RemoteArena remoteArena = ServiceRegistry.arenaManager.getArenaByName(Config2.autojoin_arena);

		// An unknown arena name or an arena on another server lets the login through.
		if(remoteArena == null || !remoteArena.isLocal())
			return;

		final Arena arena = remoteArena.getLocal();

		// Only a waiting lobby is checked. A running arena lets the login through here.
		if(arena.getStatus() == ArenaStatus.LOBBY
				&& arena.getPlayersCount() >= arena.getMaxPlayers()
				&& !Permissions.JOIN_FULL_LOBBIES.has(player)){
			event.disallow(PlayerLoginEvent.Result.KICK_FULL, MessageBuilder.ofConfig(Message.JoinMessage_full)
					.setPlaceholder("arena", arena.getDisplayName())
					.done(player));
		}
	}
}
