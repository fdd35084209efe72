/*
 * Declares a permission check for command senders and number parsing whose results may be null.
 */
package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.command.CommandSender;

public interface Helper {

	boolean hasPermission(final CommandSender sender, final String permission);

	@Nullable
	Integer parseInt(final String s);

	@Nullable
	Double parseDouble(final String s);
}
