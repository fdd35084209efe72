/*
 * Looks up nicknames by UUID through the NickNamer manager, which enable fetches once; getRealName
 * is not overridden, so it returns the base null.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.inventivetalent.nicknamer.api.NickManager;
import org.inventivetalent.nicknamer.api.NickNamerAPI;

public class NickNamerHook extends AbstractNicknamingHook {

	/**
	 * Assigned only in enable, so hasNickname and getNickname rely on enable having run before
	 * they are called.
	 */
	private NickManager nickManager;

	@Override
	public HookType getType(){
		return HookType.Nick_NickNamer;
	}

	@Override
	public void enable(Plugin plugin){
		super.enable(plugin);

		nickManager = NickNamerAPI.getNickManager();
	}

	@Override
	public void onDisable(){
		super.onDisable();
	}

	@Override
	public boolean hasNickname(final Player player){
		return nickManager.isNicked(player.getUniqueId());
	}

	@Override
	public String getNickname(final Player player){
		if(hasNickname(player))
			return nickManager.getNick(player.getUniqueId());
		else
			return null;
	}
}
