/*
 * Shared base for nickname hooks: it reports the nicknaming category, stores the hook in the
 * nicknaming registry with an empty runnable on enable, removes it on disable, and answers null
 * for real names unless a subclass overrides that.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.HookCategory;
import de.ralvoria.bedwars.api.hook.NicknamingHook;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class AbstractNicknamingHook extends PluginHookBase implements NicknamingHook {

	@Override
	public HookCategory getCategory(){
		return HookCategory.NICKNAMING;
	}

	@Override
	public void enable(Plugin plugin){
		Registries.nicknamingHookRunnables.store(this, () -> {});
	}

	@Override
	public void onDisable(){
		Registries.nicknamingHookRunnables.removeKey(this);
	}

	@Override
	public String getRealName(Player player) {
		return null;
	}
}
