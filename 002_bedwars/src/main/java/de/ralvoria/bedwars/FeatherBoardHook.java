/*
 * Wraps FeatherBoardAPI so other code can switch FeatherBoard on or off for a single player. The
 * hook keeps no state, so enabling and disabling do nothing.
 */
package de.ralvoria.bedwars;

import be.maximvdw.featherboard.api.FeatherBoardAPI;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class FeatherBoardHook extends HookBase {

	@Override
	public ProtocolHackType getHookType() {
		return ProtocolHackType.FeatherBoard;
	}

	@Override
	public void enable(final Plugin plugin){
	}

	@Override
	public void onDisable(){
	}

	/**
	 * The flag is forwarded unchanged to FeatherBoardAPI.toggle.
	 */
	public void toggle(final Player player, final boolean toggle){
		FeatherBoardAPI.toggle(player, toggle);
	}
}
