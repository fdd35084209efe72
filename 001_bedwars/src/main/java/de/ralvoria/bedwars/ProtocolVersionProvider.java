/*
 * Base for hooks that tell a player's client version; getVersion may return null.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;

public abstract class ProtocolVersionProvider extends PluginHookBase {

	@Nullable
	public abstract ServerVersion getVersion(Player p);
}
