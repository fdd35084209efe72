/*
 * Asks the Floodgate API whether a UUID belongs to a player connected through Floodgate. The hook
 * holds no state, so enable and disable are empty.
 */
package de.ralvoria.bedwars;

import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.geysermc.floodgate.api.FloodgateApi;

public class FloodgateHook extends HookBase {

	@Override
	public ProtocolHackType getHookType() {
		return ProtocolHackType.Floodgate;
	}

	@Override
	public void enable(final Plugin plugin){
	}

	@Override
	public void onDisable(){
	}

	/**
	 * Fetches the API singleton on every call instead of keeping it from enable.
	 */
	public boolean isBedrockPlayer(final UUID uuid){
		return FloodgateApi.getInstance().isFloodgatePlayer(uuid);
	}
}
