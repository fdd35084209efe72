package de.ralvoria.bedwars.api.remote;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A server of the network that runs the plug-in.
 */
public interface RemoteServer {
	
	boolean isLocal();
	
	boolean isOnline();
	
	/**
	 * The name of the server in the proxy's configuration.
	 */
	String getBungeeChannelName();
	
	boolean isHub();
	
	int getMinecraftVersion();
	
	int getMinecraftPatchVersion();
	
	int getPlayersCount();
	
	int getMaxPlayersCount();
	
	Collection<? extends RemotePlayer> getPlayers();
	
	Collection<? extends RemoteArena> getArenas();
	
	/**
	 * Takes the arena's name on that server, as getRealName gives it, not the network name.
	 */
	@Nullable RemoteArena getArenaByExactRealName(String name);
	
	int getAPIVersion();
	
	String getPluginVersion();
	
	void executeBedwarsCommand(RemotePlayer player, String label, String[] args);
	
	void executeBedwarsCommandAsConsole(String label, String[] args);
	
	void sendConsoleMessage(String... messages);
	
	/**
	 * The data is raw bytes, so sender and receiver must agree on the channel name and the format.
	 */
	void sendCustomMessage(String channel, byte[] data);
}
