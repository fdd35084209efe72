/*
 * Maps each permission to a node derived from its constant name and checks command senders against
 * that node.
 */
package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

import org.bukkit.command.CommandSender;

public enum Permissions {
	ADMIN,
	BETA_USER,
	COMMAND_FORCESTART,
	COMMAND_JOIN,
	COMMAND_KICK,
	COMMAND_LEAVE,
	COMMAND_LOCATE_PLAYER,
	COMMAND_REJOIN,
	COMMAND_STATS,
	CUSTOM_PRICE_IN_SHOP,
	JOIN_FULL_LOBBIES,
	LANGUAGE_PER_USER,
	TELEPORT_INSIDE_ARENA;

	/**
	 * Computed once per constant in the constructor, so get() and has() do no string work.
	 */
	private final String node;

	Permissions(){
		// COMMAND_LOCATE_PLAYER -> mbedwars.command.locate_player
		final String name = name().toLowerCase(Locale.ENGLISH);

		// ADMIN gives mbedwars.admin; COMMAND_KICK drops the eight-character command_ prefix and
		// becomes mbedwars.command.kick.
		this.node = "mbedwars." + (name.startsWith("command_") ? "command." + name.substring(8) : name);
	}

	/**
	 * Returns the permission node.
	 */
	public String get(){
		return this.node;
	}

	/**
	 * Whether the sender holds this permission; a missing sender holds none.
	 */
	public boolean has(@Nullable CommandSender sender){
		return sender != null && sender.hasPermission(this.node);
	}
}
