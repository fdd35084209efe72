/*
 * Base for currency plug-in hooks: subclasses grant the reward for a PlayerStatEvent, and
 * rewardAll forwards one event to every hook the hook manager returns for this type.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.HookCategory;

import org.bukkit.entity.Player;

public abstract class CurrencyRewardHook extends PluginHookBase {
    
    public abstract void rewardPlayer(Player player, PlayerStatEvent event);

    /**
     * Each hooked currency plug-in rewards the player for the event.
     */
    public static void rewardAll(Player player, PlayerStatEvent event) {
	for (CurrencyRewardHook hook : ServiceRegistry.hookManager.getHooks(CurrencyRewardHook.class))
	    hook.rewardPlayer(player, event);
    }

    @Override
    public HookCategory getCategory() {
	return HookCategory.CURRENCY;
    }
}
