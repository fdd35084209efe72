/*
 * Registers each enabled cloud hook as a key in cloudHookRunnables, whose keys CloudSystemUpdater
 * pushes arena info to, and removes it again on disable.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.CloudSystemHook;

import org.bukkit.plugin.Plugin;

public abstract class CloudHookBase extends PluginHookBase implements CloudSystemHook {

	@Override
	public void enable(Plugin plugin) {
		Registries.cloudHookRunnables.store(this, (Runnable) () -> {});
		
		// start sending arena updates to the cloud system
		ServiceRegistry.hookManager.getCloudSystemUpdater().register();
	}
	
	@Override
	public void onDisable() {
		Registries.cloudHookRunnables.removeKey(this);
	}
}
