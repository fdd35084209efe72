/*
 * Reads disguises from the VIPHide plugin, which is looked up by name during enable. That instance
 * is reported as the hooked plugin and answers both whether a player is disguised and under which
 * name. Real names come from the base class.
 */
package de.ralvoria.bedwars;

import me.BukkitPVP.VIPHide.VIPHide;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class VipHideHook extends NicknamingHookBase {

	private VIPHide vipHide;
	
	@Override
	public HookType getType() {
		return HookType.Nick_VipHide;
	}

	@Override
	public void enable(Plugin plugin) {
		// The plugin argument is ignored in favour of the instance registered under "VIPHide", and
		// the cast expects that plugin to be VIPHide.
		this.vipHide = (VIPHide) Bukkit.getPluginManager().getPlugin("VIPHide");
		
		super.enable(this.vipHide);
	}

	@Override
	public void onDisable() {
		super.onDisable();
	}

	@Override
	public boolean hasNickname(Player player) {
		return this.vipHide.isDisguised(player);
	}

	@Override
	public String getNickname(Player player) {
		return this.hasNickname(player) ? this.vipHide.getName(player) : null;
	}
	
	public VIPHide getVipHide() {
		return this.vipHide;
	}
	
	@Override
	public Plugin getHookedPlugin() {
		return this.getVipHide();
	}
}
