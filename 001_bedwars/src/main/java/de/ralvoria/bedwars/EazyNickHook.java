/*
 * Answers name queries by building a fresh EazyNick NickManager for the player on every call and
 * reading its nicked flag.
 */
package de.ralvoria.bedwars;

import net.dev.eazynick.api.NickManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EazyNickHook extends AbstractNicknamingHook {
	
	@Override
	public HookType getType(){
		return HookType.Nick_EazyNick;
	}

	@Override
	public void enable(Plugin plugin){
		super.enable(plugin);
	}

	@Override
	public void onDisable(){
		super.onDisable();
	}
	
	@Override
	public String getNickname(final Player player){
		final NickManager manager = new NickManager(player);
		// Players who are not nicked get null, so callers can treat null as "no nickname";
		// getRealName follows the same rule.
		return manager.isNicked() ? manager.getNickName() : null;
	}

	@Override
	public String getRealName(final Player player){
		final NickManager manager = new NickManager(player);
		return manager.isNicked() ? manager.getRealName() : null;
	}
}
