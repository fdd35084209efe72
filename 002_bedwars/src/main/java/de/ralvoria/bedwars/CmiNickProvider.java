/*
 * Supplies nicknames and real names from CMI's user records to the nicknaming hook base; enable
 * and onDisable only defer to the base class.
 */
package de.ralvoria.bedwars;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Containers.CMIUser;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CmiNickProvider extends NicknamingHookBase {

	@Override
	public HookType getProviderType() {
		return HookType.Nick_CMI;
	}

	@Override
	public void enable(Plugin plugin) {
		super.enable(plugin);
	}

	@Override
	public void onDisable() {
		super.onDisable();
	}

	@Override
	public String getNickname(final Player player) {
		final CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
		// Without a CMI user the nickname is null, whereas getRealName falls back to the Bukkit
		// player name.
		return user != null ? user.getNickName() : null;
	}

	@Override
	public String getRealName(final Player player) {
		final CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);
		return user != null ? user.getName() : player.getName();
	}
}
