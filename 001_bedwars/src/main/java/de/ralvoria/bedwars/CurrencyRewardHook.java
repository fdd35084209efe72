package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.HookCategory;

import org.bukkit.entity.Player;

public abstract class CurrencyRewardHook extends PluginHookBase {
    
    /**
     * Called with the player who triggered the event and the kind of event.
     */
    public abstract void rewardPlayer(Player player, PlayerStatEvent event);

    @Override
    public HookCategory getCategory() {
	// Every subclass is listed under the currency category.
	return HookCategory.CURRENCY;
    }
}
