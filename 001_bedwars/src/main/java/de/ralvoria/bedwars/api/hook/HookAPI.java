package de.ralvoria.bedwars.api.hook;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;

import java.util.Collection;

import org.bukkit.plugin.Plugin;

/**
 * Access to the hooks into other plug-ins, and the registration of own ones.
 */
public interface HookAPI {
	
	Collection<Hook> getHooks();
	
	/**
	 * These look up hooks by the plug-in hooked into and by the plug-in that registered them, see
	 * Hook.
	 */
	Collection<Hook> getHooksByHooked(Plugin hooked);
	
	Collection<Hook> getHooksByManaging(Plugin managing);
	
	/**
	 * The names of the plug-ins the plug-in hooks into by itself when they are present.
	 */
	String[] getAutoPluginNames();
	
	/**
	 * Hooks into the plug-ins of {@link #getAutoPluginNames()} that are present and not hooked yet,
	 * on behalf of the given plug-in.
	 */
	Collection<? extends Hook> tryAutoHook(Plugin managingPlugin);
	
	boolean unregisterHook(Hook hook);
	
	/**
	 * Each kind of hook has its own array getter and register method.
	 */
	PartiesHook[] getPartiesHooks();
	
	boolean registerPartiesHook(PartiesHook hook);
	
	NicknamingHook[] getNicknamingHooks();
	
	boolean registerNicknamingHook(NicknamingHook hook);
	
	CloudSystemHook[] getCloudSystemHooks();
	
	boolean registerCloudSystemHook(CloudSystemHook hook);
	
	static HookAPI get(){
		// The API layer provides the instance; this only delegates to it.
		return BedwarsAPILayer.INSTANCE.getHookAPI();
	}
}
