/*
 * Reports a player's client version through the ViaVersion API by turning the protocol number it
 * reports for the player into a ServerVersion. Enabling and disabling need no work.
 */
package de.ralvoria.bedwars;

import com.viaversion.viaversion.api.Via;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ViaVersionProvider extends ProtocolVersionProvider {

	@Override
	public HookType getType() {
		return HookType.ProtocolHack_ViaVersion;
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
		return ServerVersion.fromProtocol(Via.getAPI().getPlayerVersion(p));
	}
}
