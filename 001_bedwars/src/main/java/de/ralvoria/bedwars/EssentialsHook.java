/*
 * Wraps the EssentialsX plugin instance handed to enable and reads its teleport invulnerability
 * setting, cast to an int, which drops any fractional part.
 */
package de.ralvoria.bedwars;

import net.ess3.api.IEssentials;

import org.bukkit.plugin.Plugin;

public class EssentialsHook extends PluginHookBase {
	
	private IEssentials essentials;

	@Override
	public HookType getType() {
		return HookType.EssentialsX;
	}

	@Override
	public void enable(final Plugin plugin) {
		this.essentials = (IEssentials) plugin;
	}

	@Override
	public void onDisable() { }

	public int getTeleportInvulnerability() {
		return (int) this.essentials.getSettings().getTeleportInvulnerability();
	}

}
