/*
 * Pushes the status of one configured arena to every registered cloud hook. register attaches this
 * as an arena listener once and sends an initial update, and each later change to that same arena
 * triggers another.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.CloudSystemHook;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public class CloudSystemUpdater implements ArenaEvent {
	
	private boolean initialized = false;
	
	public void register() {
		if(initialized) return;
		initialized = true;
		
		// add listener
		ServiceRegistry.arenaManager.addListener(this);
		
		if(Config2.cloudsystem_enabled) {
			final Arena2 arena = getCurrentArena();
			if(arena != null)
				sendUpdate(arena);
		}
	}
	
	@Override
	public void onUpdate(Arena2 arena, ArenaChangeType type) {
		if(!Config2.cloudsystem_enabled) return;
		
		// check for right arena
		final Arena2 given = getCurrentArena();
		// Compared by identity with the arena currently found under the configured name; other
		// arenas are ignored.
		if(given == null || arena != given) return;
		
		sendUpdate(arena);
	}
	
	private void sendUpdate(Arena2 arena) {
		final CloudSystemHook.ServerInfoDto dto = new CloudSystemHook.ServerInfoDto(
			arena.getArenaName(),
			arena.getStatus(),
			arena.getPlayerList().size(),
			arena.getMaxPlayers(),
			Config2.cloudsystem_extra.format(arena.getApi())
		);
		
		for(CloudSystemHook hook:Registries.cloudHookRunnables.getKeys()) {
			// Each hook is called in its own try, so a failing hook does not stop the rest.
			try {
				hook.applyInfo(dto);
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	@Nullable
	protected Arena2 getCurrentArena() {
		return ServiceRegistry.arenaManager.getLocalArenaByName(Config2.cloudsystem_arena);
	}
}
