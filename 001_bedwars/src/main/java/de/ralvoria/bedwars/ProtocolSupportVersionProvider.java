/*
 * Reports a player's client version through ProtocolSupport by mapping the protocol id it gives
 * for the player to a ServerVersion. Enabling and disabling need no work.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import protocolsupport.api.ProtocolSupportAPI;

public class ProtocolSupportVersionProvider extends ProtocolVersionProvider {

	@Override
	public HookType getType() {
		return HookType.ProtocolHack_ProtocolSupport;
	}

	@Override
	public void enable(Plugin pl) {
		// no implementation
	}

	@Override
	public void onDisable() {
		// no implementation
	}

	@Override
	public ServerVersion getVersion(Player p) {
		return ServerVersion.fromProtocol(ProtocolSupportAPI.getProtocolVersion(p).getId());
	}
}
