package de.ralvoria.bedwars;

import com.viaversion.viaversion.api.Via;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads each player's client protocol version through ViaVersion and maps it to a VersionAdapter;
 * enable and onDisable need no setup.
 */
public class ProtocolHackViaVersion extends ProtocolHack {

	@Override
	public HookType getHookType(){
		return HookType.ProtocolHack_ViaVersion;
	}

	@Override
	public void enable(Plugin plugin){
	}

	@Override
	public void onDisable(){
	}

	@Override
	public VersionAdapter getProtocol(final Player player){
		// Asks ViaVersion for the protocol number the player's client connected with.
		final int clientVersion = Via.getAPI().getPlayerVersion(player);

		return VersionAdapter.fromProtocol(clientVersion);
	}

}
