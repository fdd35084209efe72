/*
 * Bedrock-player check backed by the Floodgate API; it needs no setup or teardown.
 */
package de.ralvoria.bedwars;

import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.geysermc.floodgate.api.FloodgateApi;

public class FloodgateHook extends BedrockPlayerHook {
	
	public HookType getType() {
		return HookType.Floodgate;
	}
	
	public void enable(Plugin plugin) {
		
	}
	
	public void onDisable() {
		
	}
	
	/**
	 * Looks up the Floodgate API instance on every call instead of caching it.
	 */
	public boolean isBedrockPlayer(UUID uuid) {
		return FloodgateApi.getInstance().isFloodgatePlayer(uuid);
	}
}
