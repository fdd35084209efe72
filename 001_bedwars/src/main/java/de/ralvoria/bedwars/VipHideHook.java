/*
 * Answers nickname queries from the VIPHide plugin instance that enable looks up by name; the
 * class-level Lombok getter exposes that instance, which also serves as the hooked plugin.
 */
package de.ralvoria.bedwars;

import lombok.Getter;

import me.BukkitPVP.VIPHide.VIPHide;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

@Getter
public class VipHideHook extends AbstractNicknamingHook {

	private VIPHide vipHide;

	@Override
	public HookType getType(){
		return HookType.Nick_VipHide;
	}

	@Override
	public void enable(Plugin plugin){
		// The looked-up instance, not the passed plugin, is stored and forwarded to the base
		// enable; hasNickname, getNickname and getHookedPlugin all use it, so they need enable to
		// have run.
		super.enable(this.vipHide = (VIPHide) Bukkit.getPluginManager().getPlugin("VIPHide"));
	}

	@Override
	public void onDisable(){
		super.onDisable();
	}

	@Override
	public boolean hasNickname(final Player player){
		return this.vipHide.isDisguised(player);
	}

	@Override
	public String getNickname(final Player player){
		return hasNickname(player) ? this.vipHide.getName(player) : null;
	}

	@Override
	public Plugin getHookedPlugin(){
		return getVipHide();
	}
}
