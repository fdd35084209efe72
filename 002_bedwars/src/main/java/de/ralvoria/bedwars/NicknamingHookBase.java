/*
 * Common base for nickname hooks: enabling adds the hook to the nicknaming registry with a no-op
 * callback, disabling removes it, and the plugin argument goes unused.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.HookCategory;
import de.ralvoria.bedwars.api.hook.NicknamingHook;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class NicknamingHookBase extends HookBase implements NicknamingHook {

	@Override
	public HookCategory getCategory() {
		return HookCategory.NICKNAMING;
	}
	
	@Override
	public void enable(Plugin plugin){
		Registries.nicknamingHooks.register(this, () -> {});
	}
	
	@Override
	public void onDisable(){
		Registries.nicknamingHooks.unregister(this);
	}
	
	@Override
	public String getRealName(Player player) {
		return player.getName();
	}
}
