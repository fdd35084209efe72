package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;

import org.bukkit.plugin.Plugin;

/**
 * An add-on: a plug-in that extends bed wars. It is named after its plug-in and gets its own data
 * folder and its own sub-commands under /bw addon.
 */
public class BedwarsAddon {

	private final Plugin plugin;
	private CommandsCollection commandsRoot;

	public BedwarsAddon(Plugin plugin){
		// Rejected here so getName and getVersion never meet a null plug-in.
		if(plugin == null)
			throw new IllegalArgumentException("plugin is null");

		this.plugin = plugin;
	}

	public Plugin getPlugin(){
		return this.plugin;
	}

	public String getName(){
		// This name is also what register() checks for duplicates.
		return this.plugin.getName();
	}

	public String getVersion(){
		return this.plugin.getDescription().getVersion();
	}

	/**
	 * @return false when an add-on with the same name is registered already (or an event
	 *   listener refused it)
	 */
	public boolean register(){
		return BedwarsAPILayer.INSTANCE.registerAddon(this);
	}

	public boolean unregister(){
		// Cleared first, so a later registration builds a fresh collection instead of the one from
		// this registration.
		this.commandsRoot = null;

		return BedwarsAPILayer.INSTANCE.unregisterAddon(this);
	}

	public boolean isRegistered(){
		return BedwarsAPILayer.INSTANCE.isRegisteredAddon(this);
	}

	public File getDataFolder(){
		return BedwarsAPILayer.INSTANCE.getAddonDataFolder(this);
	}

	/**
	 * The add-on's sub-commands (/bw addon &lt;name&gt; ...); created on the first call. Null while the
	 * add-on isn't registered.
	 */
	@Nullable
	public CommandsCollection getCommandsCollection(){
		// Created lazily and only while registered. Only unregister() clears the cached value
		// again, so it stays returned until then.
		if(this.commandsRoot == null && isRegistered())
			this.commandsRoot = BedwarsAPILayer.INSTANCE.getAddonCommandsCollection(this);

		return this.commandsRoot;
	}

	/**
	 * The sub-commands created so far, or null when getCommandsCollection wasn't called yet.
	 */
	@Nullable
	public CommandsCollection getCommandsRoot(){
		// Unlike getCommandsCollection, this never creates the collection.
		return this.commandsRoot;
	}
}
