/*
 * Abstract hook that reports whether a player's UUID belongs to a Bedrock-edition client.
 */
package de.ralvoria.bedwars;

import java.util.UUID;

public abstract class BedrockPlayerHook extends PluginHookBase {
	
	public abstract boolean isBedrockPlayer(UUID uuid);
}
