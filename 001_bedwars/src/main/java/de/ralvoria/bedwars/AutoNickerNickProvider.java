/*
 * Nickname hook that reads the player's AutoNicker session: both lookups return the nickname or
 * the real name only while the player is nicked, and null otherwise. Enabling and disabling only
 * call the base class.
 */
package de.ralvoria.bedwars;

import me.blvckbytes.autonicker.NickSession;
import me.blvckbytes.autonicker.api.NickAPI;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class AutoNickerNickProvider extends AbstractNicknamingHook {

	@Override
	public HookType getType() {
		return HookType.Nick_AutoNicker;
	}

	@Override
	public void enable(Plugin pl) {
		super.enable(pl);
	}

	@Override
	public void onDisable() {
		super.onDisable();
	}

	@Override
	public String getNickname(Player p) {
		final NickSession session = NickAPI.getSession(p);

		if (session.isNicked())
			return session.current_nick;

		return null;
	}

	@Override
	public String getRealName(Player p) {
		final NickSession session = NickAPI.getSession(p);

		if (session.isNicked())
			return session.real_name;

		return null;
	}
}
