/*
 * Keeps the ReformCloud server info in step with one configured arena. onEnable finds the arena by
 * its configured name, writes the info once at once, and then rewrites the motd, online count and
 * state on each arena update through a listener. onDisable looks the arena up again and removes
 * that listener.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.config.ConfigValue;

import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.util.BedwarsUtil;

import systems.reformcloud.ReformCloudAPISpigot;
import systems.reformcloud.meta.enums.ServerState;
import systems.reformcloud.meta.info.ServerInfo;

public class ReformCloudIntegration extends CloudSystemHandler {
	
	private ArenaEvent arenaListener;

	@Override
	public HookType getCloudType() {
		return HookType.Cloud_ReformCloud;
	}

	@Override
	public void onEnable(){
		final Arena2 arena = BedwarsUtil.getArenaByName(ConfigValue.cloudsystem_arena);
		if(arena == null){
			Logger.warn("Unknown arena '" + ConfigValue.cloudsystem_arena + "'");
			return;
		}

		// This first write lets the cloud see the arena's current state before any change event
		// comes in.
		this.updateServerInfo(arena);

		this.arenaListener = new ArenaEvent(){
			@Override
			public void onUpdate(final Arena2 arena, final ArenaChangeType type){
				updateServerInfo(arena);
			}
		};

		arena.addListener(this.arenaListener);
	}

	private void updateServerInfo(Arena2 arena){
		ServerInfo serverInfo = ReformCloudAPISpigot.getInstance().getServerInfo();

		serverInfo.setMotd(ConfigValue.cloudsystem_extra.format(arena));
		// The online count comes from the arena's own player list, not from all players on the
		// server.
		serverInfo.setOnline(arena.getPlayers().size());
		serverInfo.setServerState(toServerState(arena.getStatus()));
	}

	/**
	 * Lobby and any unlisted status give READY, Stopped and Running give HIDDEN, and EndLobby and
	 * Resetting give NOT_READY.
	 */
	private ServerState toServerState(ArenaStatus status){
		switch(status){
			case Lobby:
				return ServerState.READY;

			case Stopped:
			case Running:
				return ServerState.HIDDEN;

			case EndLobby:
			case Resetting:
				return ServerState.NOT_READY;

			default:
				return ServerState.READY;
		}
	}

	@Override
	public void onDisable(){
		// The arena is fetched by name again rather than kept in a field. If none is found,
		// nothing is removed.
		final Arena2 arena = BedwarsUtil.getArenaByName(ConfigValue.cloudsystem_arena);
		if(arena != null)
			arena.removeListener(this.arenaListener);
	}
}
