/*
 * Mirrors the state of one configured arena onto the CloudNet v3 service this server runs as.
 * onEnable looks the arena up by its configured name and registers a listener on it. Each arena
 * update then either switches the service to in-game, or pushes a state string and the formatted
 * extra text and publishes the service info. onDisable detaches that listener again.
 */
package de.ralvoria.bedwars;

import de.dytanic.cloudnet.ext.bridge.bukkit.BukkitCloudNetHelper;
import de.dytanic.cloudnet.wrapper.Wrapper;
import de.ralvoria.bedwars.config.ConfigValue;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.util.BedwarsUtil;

public class CloudNetV3Integration extends CloudSystemHandler {
	
	private ArenaEvent arenaListener;
	private Arena2 arena;

	@Override
	public HookType getCloudType(){
		return HookType.Cloud_CloudNetV3;
	}

	@Override
	public void onEnable(){
		this.arena = BedwarsUtil.getArenaByName(ConfigValue.cloudsystem_arena);
		// With an unknown arena, no listener is made and the arena field stays null.
		if(this.arena == null){
			Logger.warn("Unknown arena '" + ConfigValue.cloudsystem_arena + "'");
			return;
		}

		this.arenaListener = new ArenaEvent(){
			@Override
			public void onUpdate(final Arena2 arena, final ArenaChangeType type){
				onArenaUpdate(arena, type);
			}
		};

		this.arena.addListener(this.arenaListener);
	}

	private void onArenaUpdate(Arena2 arena, ArenaChangeType type){
		// A status change to Running only calls changeToIngame. Every other update, including
		// status changes to other states, sets state and extra and then publishes them.
		if(type == ArenaChangeType.STATUS && arena.getStatus() == ArenaStatus.Running){
			BukkitCloudNetHelper.changeToIngame();
		}else{
			BukkitCloudNetHelper.setState(toCloudState(arena.getStatus()));
			BukkitCloudNetHelper.setExtra(ConfigValue.cloudsystem_extra.format(arena));
			
			Wrapper.getInstance().publishServiceInfoUpdate();
		}
	}

	/**
	 * Running maps to "ingame", Lobby to "lobby", and every other status to "offline".
	 */
	private static String toCloudState(ArenaStatus status){
		switch(status){
			case Running:
				return "ingame";

			case Lobby:
				return "lobby";

			default:
				return "offline";
		}
	}

	@Override
	public void onDisable(){
		// The arena is null when onEnable found no arena, and then no listener was added.
		if(this.arena != null)
			this.arena.removeListener(this.arenaListener);
	}
}
