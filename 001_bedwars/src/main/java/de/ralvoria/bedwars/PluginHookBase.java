/*
 * Common base for plugin hooks. Subclasses supply the type, enable and disable, while this class
 * fixes MBedwars as the managing plugin and MISCELLANEOUS as the default category.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.Hook;
import de.ralvoria.bedwars.api.hook.HookCategory;

import lombok.Getter;

import org.bukkit.plugin.Plugin;

public abstract class PluginHookBase implements Hook {
	/**
	 * Exposed through a Lombok getter; this class never assigns it.
	 */
	@Getter Plugin hookedPlugin;
	
	public abstract HookType getType();
	public abstract void enable(Plugin plugin);
	public abstract void onDisable();
	
	public Plugin getManagingPlugin() {
		return MBedwars.instance;
	}
	
	public HookCategory getCategory() {
		return HookCategory.MISCELLANEOUS;
	}
}
