package de.ralvoria.bedwars.api.remote;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Instant;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;

/**
 * A player who is online somewhere in the network.
 */
public interface RemotePlayer {
	
	UUID getUniqueId();
	
	String getName();
	
	RemoteServer getServer();
	
	/**
	 * The arena in which the player plays or spectates, if any.
	 */
	@Nullable RemoteArena getArena();
	
	boolean isPlaying();
	
	boolean isSpectating();
	
	boolean isOnline();
	
	/**
	 * Whether the player is on this server.
	 */
	boolean isLocal();
	
	/**
	 * The Bukkit player, when the player is on this server.
	 */
	@Nullable Player asBukkit();
	
	Instant getLoginTime();
	
	void sendMessage(String... messages);
	
	void sendMessage(BaseComponent... components);
	
	/**
	 * Sends the player to the server of the given name in the proxy's configuration.
	 */
	void connectTo(String server);
	
	/**
	 * Passes the server's name from the proxy's configuration, the same name the String overload
	 * takes.
	 */
	default void connectTo(RemoteServer server){
		connectTo(server.getBungeeChannelName());
	}
	
	void sendToHub();
}
