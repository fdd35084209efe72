/*
 * Base for party hooks: enable stores the hook in the parties registry that the follow listener
 * goes through, and makes sure that listener is registered; disable only removes the hook, so the
 * listener stays subscribed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.PartiesHook;

import org.bukkit.plugin.Plugin;

public abstract class PartyHookBase extends PluginHookBase implements PartiesHook {

	@Override
	public void enable(final Plugin plugin){
		Registries.partiesHookRunnables.store(this, () -> {});

		// register listener to follow a player's party
		ServiceRegistry.hookManager.getPartiesFollowListener().register();
	}

	@Override
	public void onDisable(){
		Registries.partiesHookRunnables.removeKey(this);
	}
}
