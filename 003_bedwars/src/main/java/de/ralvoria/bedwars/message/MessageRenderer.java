/*
 * Contract that turns a builder's content into final text for a sender, which may be null.
 */
package de.ralvoria.bedwars.message;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.command.CommandSender;

public interface MessageRenderer {

	String render(@Nullable CommandSender sender, MessageBuilder builder);
}
