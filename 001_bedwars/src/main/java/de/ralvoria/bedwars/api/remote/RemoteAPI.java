package de.ralvoria.bedwars.api.remote;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Access to the arenas, players and servers of the whole network. Without an add-on that connects
 * the servers, only the local server is known.
 */
public interface RemoteAPI {
	
	/**
	 * Whether this implementation only knows the local server.
	 */
	boolean isLocalOnly();
	
	/**
	 * Whether an implementation that connects several servers is in use.
	 */
	default boolean isAPIActive(){
		// Defined as the opposite of isLocalOnly, so implementations only answer that one.
		return !isLocalOnly();
	}
	
	Plugin getImplementingPlugin();
	
	int getImplementedAPIVersion();
	
	Collection<RemoteArena> getArenas(boolean completeNetwork);
	
	/**
	 * Covers the whole network, not only this server.
	 */
	default Collection<RemoteArena> getArenas(){
		return getArenas(true);
	}
	
	@Nullable RemoteArena getArenaByName(String name);
	
	@Nullable RemoteArena getArenaByExactName(String name);
	
	@Nullable RemoteArena getArenaByPlayingPlayer(UUID uuid);
	
	@Nullable RemoteArena getArenaBySpectator(UUID uuid);
	
	Collection<RemotePlayer> getOnlinePlayers();
	
	@Nullable RemotePlayer getOnlinePlayer(UUID uuid);
	
	@Nullable RemotePlayer getOnlinePlayer(OfflinePlayer player);
	
	@Nullable RemotePlayer getOnlinePlayer(String name);
	
	Collection<RemoteServer> getServers();
	
	RemoteServer getLocalServer();
	
	/**
	 * The callback may be null; it receives a Boolean outcome.
	 */
	void teleportPlayerToArena(RemotePlayer player, RemoteArena arena, boolean silent, @Nullable Consumer<Boolean> callback);
	
	void addSpectatorToArena(RemotePlayer player, RemoteArena arena, SpectateReason reason, boolean skipStartRunningCheck, @Nullable Consumer<RemoteSpectatorAddResult> callback);
	
	/**
	 * The callback may be null. The result holds one general outcome and one per player.
	 */
	void addPlayerToArena(AddRemotePlayerInfo info, RemoteArena arena, @Nullable Consumer<RemotePlayerAddResult> callback);
	
	void sendToHub(RemotePlayer player);
	
	boolean isInstantPlayerDataSyncingActive();
	
	void broadcastCustomMessage(String channel, byte[] data);
	
	void flushQueuedPlayerData();
	
	void saveAllPlayerData(boolean stats, boolean properties, boolean achievements, Runnable callback);
	
	/**
	 * How many players other servers have announced to join the given local arena.
	 */
	int getReservationsCount(Arena arena);
	
	boolean hasReservation(UUID playerUUID, Arena arena);
	
	/**
	 * Throws NullPointerException until the plug-in has set BedwarsAPILayer.INSTANCE.
	 */
	static RemoteAPI get(){
		return BedwarsAPILayer.INSTANCE.getRemoteAPI();
	}
}
