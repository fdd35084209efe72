package de.ralvoria.bedwars.api.hook;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.plugin.Plugin;

/**
 * A connection to another plug-in.
 */
public interface Hook {
	
	/**
	 * The plug-in that is hooked into, if it is one.
	 */
	@Nullable Plugin getHookedPlugin();
	
	/**
	 * The plug-in that created and registered this hook.
	 */
	Plugin getManagingPlugin();
	
	/**
	 * Groups hooks by kind, see HookCategory.
	 */
	HookCategory getCategory();
}
