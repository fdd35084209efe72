package de.ralvoria.bedwars.tools;

import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Whoever issued something: a command sender of this server (a player, the console, ...) or a
 * player on another server of the network, known through the remote API.
 */
public final class CommandSenderWrapper {

	/**
	 * Exactly one of sender and remotePlayer is set. The constructor is private and both wrap
	 * methods keep this rule, which sendMessage relies on.
	 */
	private final @Nullable CommandSender sender;
	private final @Nullable RemotePlayer remotePlayer;

	private CommandSenderWrapper(@Nullable CommandSender sender, @Nullable RemotePlayer remotePlayer) {
		this.sender = sender;
		this.remotePlayer = remotePlayer;
	}

	public static CommandSenderWrapper wrap(CommandSender sender) {
		Validate.notNull(sender, "sender");

		return new CommandSenderWrapper(sender, null);
	}

	/**
	 * Wraps a player of the remote API. One that is on this server counts as its Bukkit player.
	 */
	public static CommandSenderWrapper wrap(RemotePlayer player) {
		Validate.notNull(player, "player");

		// A remote player that reports as local but has no Bukkit player here stays a remote one.
		if (player.isLocal()) {
			final Player bukkitPlayer = player.asBukkit();

			if (bukkitPlayer != null)
				return new CommandSenderWrapper(bukkitPlayer, null);
		}

		return new CommandSenderWrapper(null, player);
	}

	/**
	 * The command sender of this server, or null for a remote player.
	 */
	public @Nullable CommandSender getCommandSender() {
		return this.sender;
	}

	public boolean isBukkitPlayer() {
		// False for the console and for remote players, since their sender is not a Player or is
		// null.
		return this.sender instanceof Player;
	}

	/**
	 * The player of this server, or null if it isn't one.
	 */
	public @Nullable Player getBukkitPlayer() {
		return this.sender instanceof Player ? (Player) this.sender : null;
	}

	/**
	 * Whether it is a player on another server.
	 */
	public boolean isRemotePlayer() {
		return this.remotePlayer != null;
	}

	/**
	 * The player on another server, or null if it isn't one.
	 */
	public @Nullable RemotePlayer getRemotePlayer() {
		return this.remotePlayer;
	}

	/**
	 * Whether it is a player, here or on another server.
	 */
	public boolean isPlayer() {
		return isBukkitPlayer() || isRemotePlayer();
	}

	public boolean isConsole() {
		return this.sender instanceof ConsoleCommandSender;
	}

	/**
	 * Whether it is on this server.
	 */
	public boolean isLocal() {
		// True for the console too; false only for a remote player.
		return this.sender != null;
	}

	/**
	 * The id of the player, or null if it isn't one.
	 */
	public @Nullable UUID getUniqueId() {
		// The remote id goes first; the console and other non-player senders give null.
		if (this.remotePlayer != null)
			return this.remotePlayer.getUniqueId();
		if (this.sender instanceof Player)
			return ((Player) this.sender).getUniqueId();

		return null;
	}

	/**
	 * A remote player's permissions aren't known here: they count as missing.
	 */
	public boolean hasPermission(String permission) {
		return this.sender != null && this.sender.hasPermission(permission);
	}

	public void sendMessage(String message) {
		// When sender is null, remotePlayer is set by construction, so this never calls on null.
		if (this.sender != null)
			this.sender.sendMessage(message);
		else
			this.remotePlayer.sendMessage(message);
	}
}
