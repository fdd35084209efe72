/*
 * Common base for party hooks, adding the hook to the parties registry on enable and removing it
 * on disable.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.PartiesHook;

import org.bukkit.plugin.Plugin;

public abstract class PartiesHookBase extends HookBase implements PartiesHook {


	@Override
	public void enable(Plugin plugin){
		Registries.partiesHooks.register(this, () -> {});
	}


	@Override
	public void onDisable(){
		Registries.partiesHooks.unregister(this);
	}
}
