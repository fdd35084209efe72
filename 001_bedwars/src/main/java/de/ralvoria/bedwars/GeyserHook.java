/*
 * Bedrock-player check backed by the Geyser API; enabling and disabling do nothing.
 */
package de.ralvoria.bedwars;

import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.geysermc.api.Geyser;

public class GeyserHook extends BedrockPlayerHook {
	
	public HookType getType() {
		return HookType.Geyser;
	}
	
	public void enable(Plugin plugin) {
		
	}
	
	public void onDisable() {
		
	}
	
	public boolean isBedrockPlayer(UUID uuid) {
		// Asks the current Geyser API instance on each call.
		return Geyser.api().isBedrockPlayer(uuid);
	}
}
