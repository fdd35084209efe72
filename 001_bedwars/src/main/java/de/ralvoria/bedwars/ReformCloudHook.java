/*
 * Mirrors the configured arena's state onto this ReformCloud server's info: the server state, the
 * full flag, the online count and the MOTD taken from the extra text. One update is sent, and only
 * when something changed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import systems.reformcloud.ReformCloudAPISpigot;
import systems.reformcloud.meta.enums.ServerState;
import systems.reformcloud.meta.info.ServerInfo;

public class ReformCloudHook extends CloudHookBase {

	@Override
	public HookType getType() {
		return HookType.Cloud_ReformCloud;
	}
	
	@Override
    public String getServerName() {
		return ReformCloudAPISpigot.getInstance().getServerInfo().getCloudProcess().getName();
	}
	
	@Override
	public void applyInfo(ServerInfoDto dto) {
		final ServerInfo info = ReformCloudAPISpigot.getInstance().getServerInfo();
		final ServerState originalState = info.getServerState();
		final ServerState state = toServerState(dto.getStatus());
		// Full once the player count reaches the limit, for example 8 of 8 players, and also for 0
		// of 0.
		final boolean full = dto.getActivePlayers() >= dto.getMaxPlayers();
		
		boolean updated = false;
		
		if(originalState != state) {
			info.setServerState(state);
			updated = true;
		}
		
		if(info.isFull() != full) {
			info.setFull(full);
			updated = true;
		}
		
		if(info.getOnline() != dto.getActivePlayers()) {
			info.setOnline(dto.getActivePlayers());
			updated = true;
		}
		
		if(dto.getExtra() != null && !info.getMotd().equals(dto.getExtra())) {
			info.setMotd(dto.getExtra());
			updated = true;
		}
		
		// send update
		if(updated)
			ReformCloudAPISpigot.getInstance().update();
	}
	
	private static ServerState toServerState(ArenaStatus status) {
		// Running and stopped arenas are hidden, while end lobby and resetting are not ready; any
		// status not listed falls back to READY.
		switch(status) {
			case RUNNING:
			case STOPPED:
				return ServerState.HIDDEN;
			
			case LOBBY:
				return ServerState.READY;
			
			case END_LOBBY:
			case RESETTING:
				return ServerState.NOT_READY;
		}
		
		return ServerState.READY;
	}
}
