package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Static entry point of the API. Everything is answered by the plug-in's implementation, which
 * is installed while the plug-in enables.
 */
public final class BedwarsAPI {

	/**
	 * Goes up whenever the API changes.
	 */
	private static final int API_VERSION = 200;

	/**
	 * Only static members, so the class is never instantiated.
	 */
	private BedwarsAPI(){ }

	public static int getAPIVersion(){
		// The version of this API class itself, independent of the implementation installed.
		return API_VERSION;
	}

	/**
	 * The plug-in that implements the API.
	 */
	public static JavaPlugin getPlugin(){
		// Like every getter here, this only answers once the implementation is installed while the
		// plug-in enables.
		return BedwarsAPILayer.INSTANCE.getPlugin();
	}

	public static GameAPI getGameAPI(){
		return BedwarsAPILayer.INSTANCE.getGameAPI();
	}

	public static AddonAPI getAddonAPI(){
		return BedwarsAPILayer.INSTANCE.getAddonAPI();
	}

	public static RemoteAPI getRemoteAPI(){
		return BedwarsAPILayer.INSTANCE.getRemoteAPI();
	}

	/**
	 * The sub-commands of /bw.
	 */
	public static CommandsCollection getRootCommandsCollection(){
		return BedwarsAPILayer.INSTANCE.getRootCommandsCollection();
	}

	/**
	 * A new process that moves the player data from the origin into the storage in use. It only
	 * starts once it is run.
	 */
	public static MigrationProcess prepareMigrationProcess(MigrationProcess.Origin origin){
		return BedwarsAPILayer.INSTANCE.initMigrationProcess(origin);
	}

	/**
	 * All arenas of this server, as a new list.
	 */
	public static List<Arena> getArenas(){
		// Copied so callers may change the list without touching the arenas the game API holds.
		return new ArrayList<>(getGameAPI().getArenas());
	}
}
