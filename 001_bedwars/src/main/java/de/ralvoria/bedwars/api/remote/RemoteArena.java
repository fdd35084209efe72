package de.ralvoria.bedwars.api.remote;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaIssuesCheckEvent;
import de.ralvoria.bedwars.api.event.remote.RemoteArenaPropertiesChangeEvent;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Duration;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * An arena somewhere in the network. For an arena of this server, {@link #getLocal()} gives the
 * arena itself.
 */
public interface RemoteArena {
	
	/**
	 * The name under which the arena is known in the network; it may carry the server's name when
	 * the same name exists on several servers.
	 */
	String getName();
	
	/**
	 * The name of the arena on its own server.
	 */
	String getRealName();
	
	String getDisplayName();
	
	/**
	 * Whether the arena still exists.
	 */
	boolean exists();
	
	/**
	 * When true, getLocal returns the arena itself; otherwise it returns null.
	 */
	boolean isLocal();
	
	/**
	 * The arena itself when it is on this server, otherwise null.
	 */
	@Nullable Arena getLocal();
	
	RemoteServer getRemoteServer();
	
	ArenaStatus getStatus();
	
	RegenerationType getRegenerationType();
	
	ItemStack getIcon();
	
	String[] getAuthors();
	
	String getDisplayedAuthors(@Nullable CommandSender sender);
	
	Set<Team> getEnabledTeams();
	
	int getMinPlayers();
	
	int getMaxPlayers();
	
	int getPlayersPerTeam();
	
	int getPlayersCount();
	
	int getSpectatorsCount();
	
	/**
	 * How long the current round has been running; null when no round is running.
	 */
	@Nullable Duration getRunningTime();
	
	Collection<RemotePlayer> getRemotePlayers();
	
	/**
	 * The sender may be null.
	 */
	Set<ArenaIssuesCheckEvent.Issue> getIssues(@Nullable CommandSender sender);
	
	/**
	 * Sends the current values of the given properties to the other servers.
	 */
	void syncProperties(RemoteArenaPropertiesChangeEvent.Property... properties);
	
	/**
	 * The callback may be null. The info decides team, cause, spectator fallback and whether
	 * players are first taken out of other arenas.
	 */
	void addPlayer(AddRemotePlayerInfo info, @Nullable Consumer<RemotePlayerAddResult> callback);
	
	void addSpectator(RemotePlayer player, SpectateReason reason, boolean skipStartRunningCheck, @Nullable Consumer<RemoteSpectatorAddResult> callback);
	
	/**
	 * Keeps the start-running check that the full method can skip.
	 */
	default void addSpectator(RemotePlayer player, SpectateReason reason, @Nullable Consumer<RemoteSpectatorAddResult> callback){
		addSpectator(player, reason, false, callback);
	}
	
	/**
	 * Uses SpectateReason.ENTER as the reason.
	 */
	default void addSpectator(RemotePlayer player, boolean skipStartRunningCheck, @Nullable Consumer<RemoteSpectatorAddResult> callback){
		addSpectator(player, SpectateReason.ENTER, skipStartRunningCheck, callback);
	}
	
	/**
	 * The callback may be null; it receives a Boolean outcome.
	 */
	void teleportHere(RemotePlayer player, boolean silent, @Nullable Consumer<Boolean> callback);
}
