package de.ralvoria.bedwars.api.unsafe;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.command.CommandSender;

/**
 * What an {@link de.ralvoria.bedwars.api.arena.ArenaStatus} needs from the plug-in.
 */
public interface ArenaStatusWrapper {
	
	/**
	 * The sender may be null.
	 */
	String getSignName(@Nullable CommandSender sender);
}
