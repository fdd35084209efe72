package de.ralvoria.bedwars.api.game.upgrade;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.event.player.PlayerTriggerUpgradeEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * What an upgrade does when it is bought (or, for a trap, when the trap goes off).
 */
public abstract class UpgradeTriggerHandler {

	private final String id;
	private final boolean trap;
	private final Plugin plugin;

	public UpgradeTriggerHandler(String id, boolean trap, Plugin plugin){
		// trap is a primitive and needs no check; id and plugin are required, so their getters
		// never return null.
		if(id == null || plugin == null)
			throw new IllegalArgumentException("id and plugin must not be null");

		this.id = id;
		this.trap = trap;
		this.plugin = plugin;
	}

	public String getId(){
		return this.id;
	}

	/**
	 * Traps are queued when bought and only trigger once an enemy enters the base.
	 */
	public boolean isTrap(){
		return this.trap;
	}

	public Plugin getPlugin(){
		return this.plugin;
	}

	/**
	 * PLUGIN unless it is one of the plug-in's own handlers.
	 */
	public UpgradeTriggerHandlerType getType(){
		return UpgradeTriggerHandlerType.PLUGIN;
	}

	public boolean isRegistered(){
		// Compares by identity: another handler registered under the same id makes this one count
		// as unregistered.
		return GameAPI.get().getUpgradeTriggerHandler(this.id) == this;
	}

	public String getName(){
		// No receiver given, so the name isn't tied to any sender.
		return getName(null);
	}

	public abstract String getName(@Nullable CommandSender sender);

	public List<String> getDescriptionLines(){
		// Same as getName: no receiver given.
		return getDescriptionLines(null);
	}

	public abstract List<String> getDescriptionLines(@Nullable CommandSender sender);

	/**
	 * Runs on purchase, or for traps when the queued trap goes off.
	 */
	public abstract void onTrigger(PlayerTriggerUpgradeEvent event);
}
