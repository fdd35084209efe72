/*
 * Treats a NametagEdit prefix or suffix as a nickname, and real names come from the base class,
 * which returns the player's own name.
 */
package de.ralvoria.bedwars;

import com.nametagedit.plugin.NametagEdit;
import com.nametagedit.plugin.api.data.Nametag;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class NametagEditHook extends NicknamingHookBase {

	@Override
	public HookType getType() {
		return HookType.Nick_NametagEdit;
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
	public String getNickname(Player player) {
		final Nametag nametag = NametagEdit.getApi().getNametag(player);
		// A tag counts only if the prefix or suffix is non-empty. Example: prefix "[A] " with an
		// empty suffix on player Steve yields "[A] Steve", and both empty yields null.
		final boolean exists = !nametag.getPrefix().isEmpty() || !nametag.getSuffix().isEmpty();
		
		return exists ? (nametag.getPrefix() + player.getName() + nametag.getSuffix()) : null;
	}
}
