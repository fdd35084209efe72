/*
 * Builds a display name by wrapping the player's Bukkit name in their NametagEdit prefix and
 * suffix; it never reports a real name, so getRealName2 always returns null.
 */
package de.ralvoria.bedwars;

import com.nametagedit.plugin.NametagEdit;
import com.nametagedit.plugin.api.data.Nametag;

import org.bukkit.entity.Player;

public class NametagEditIntegration extends NickIntegration {

	@Override
	public HookType getType() {
		return HookType.Nick_NametagEdit;
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	@Override
	public String getNickName2(Player player) {
		final Nametag nametag = NametagEdit.getApi().getNametag(player);
		
		// Either a non-empty prefix or a non-empty suffix is enough; e.g. prefix "[A] " with an
		// empty suffix gives "[A] Player1", and both empty gives null.
		final boolean hasSufixAndPrefix = !nametag.getPrefix().isEmpty() || !nametag.getSuffix().isEmpty();
			
		return hasSufixAndPrefix ? (nametag.getPrefix() + player.getName() + nametag.getSuffix()) : null;
	}

	@Override
	public String getRealName2(Player player) {
		return null;
	}
}
