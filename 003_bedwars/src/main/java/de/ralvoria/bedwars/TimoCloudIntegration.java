/*
 * Reports one configured arena to TimoCloud as this server's extra text and state. onEnable
 * resolves the arena and this server's object once, then registers a listener. The listener
 * updates the extra on player add, player remove and rename, and the state on status changes.
 * onDisable looks the arena up by name again to remove the listener.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import cloud.timo.TimoCloud.api.TimoCloudAPI;
import cloud.timo.TimoCloud.api.objects.ServerObject;

import de.ralvoria.bedwars.config.ConfigValue;

import de.ralvoria.bedwars.util.BedwarsUtil;

public class TimoCloudIntegration extends CloudSystemHandler {
	
	private ArenaEvent arenaListener;

	@Override
	public HookType getCloudType() {
		return HookType.Cloud_TimoCloud;
	}

	@Override
	public void onEnable(){
		final Arena2 arena = BedwarsUtil.getArenaByName(ConfigValue.cloudsystem_arena);
		if(arena == null){
			Logger.warn("Unknown arena '" + ConfigValue.cloudsystem_arena + "'");
			return;
		}

		final ServerObject thisServer = TimoCloudAPI.getBukkitAPI().getThisServer();

		this.arenaListener = new ArenaEvent(){
			@Override
			public void onUpdate(final Arena2 arena, final ArenaChangeType type){
				// Change types not listed here cause no update.
				switch(type){
					case PLAYER_ADD:
					case PLAYER_REMOVE:
					case RENAME:
						// setExtra is looked up by name at run time, so if that method is missing
						// an exception is thrown. It is printed and swallowed, and the listener
						// keeps working.
						try{
							ServerObject.class
								.getMethod("setExtra", String.class)
								.invoke(thisServer, ConfigValue.cloudsystem_extra.format(arena));
						}catch(Exception e){
							e.printStackTrace();
						}
						break;

					case STATUS:
						// The state name is taken from the arena's status, with the arena passed
						// in.
						thisServer.setState(arena.getStatus().getStateName(arena));
						break;
				}
					
			}
		};

		arena.addListener(this.arenaListener);
	}

	@Override
	public void onDisable(){
		final Arena2 arena = BedwarsUtil.getArenaByName(ConfigValue.cloudsystem_arena);
		if(arena != null)
			arena.removeListener(this.arenaListener);
	}
}
