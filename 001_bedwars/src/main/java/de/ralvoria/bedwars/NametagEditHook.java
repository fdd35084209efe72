/*
 * Treats a NametagEdit prefix or suffix as a nickname and builds the shown name around the
 * player's Bukkit name; getRealName is not overridden, so it stays at the base null.
 */
package de.ralvoria.bedwars;

import com.nametagedit.plugin.NametagEdit;
import com.nametagedit.plugin.api.data.Nametag;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class NametagEditHook extends AbstractNicknamingHook {

	@Override
	public HookType getType(){
		return HookType.Nick_NametagEdit;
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
		final Nametag nametag = NametagEdit.getApi().getNametag(player);
		// Example: prefix "[VIP] " with an empty suffix gives nicked true and "[VIP] Steve"; when
		// both are empty the result is null.
		final boolean nicked = !nametag.getPrefix().isEmpty() || !nametag.getSuffix().isEmpty();
		
		return nicked ? nametag.getPrefix() + player.getName() + nametag.getSuffix() : null;
	}

}
