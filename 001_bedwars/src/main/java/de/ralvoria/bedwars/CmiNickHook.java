/*
 * Resolves names from the player's CMI user record; the lifecycle methods just defer to the base
 * registration.
 */
package de.ralvoria.bedwars;

import com.Zrips.CMI.CMI;
import com.Zrips.CMI.Containers.CMIUser;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CmiNickHook extends AbstractNicknamingHook {

	@Override
	public HookType getType(){
		return HookType.Nick_CMI;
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
		final CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);

		// A player with no CMI user yields null; otherwise the stored nickname is returned as it
		// is, with no separate nicked check here, and getRealName likewise returns the user's
		// name.
		return user != null ? user.getNickName() : null;
	}

	@Override
	public String getRealName(final Player player){
		final CMIUser user = CMI.getInstance().getPlayerManager().getUser(player);

		return user != null ? user.getName() : null;
	}
}
