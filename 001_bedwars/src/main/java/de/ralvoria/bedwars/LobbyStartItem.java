package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;

import org.bukkit.entity.Player;

/**
 * Lobby item that forces the start of the lobby countdown, as "/bw forcestart" does.
 */
public class LobbyStartItem extends BaseLobbyItemHandler {

	public LobbyStartItem(){
		super(LobbyItemHandlerType.FORCE_START);
	}

	@Override
	public void handleUse(Player player, Arena arena, LobbyItem item){
		// The permission is checked on use as well, not only for the item's visibility.
		if(!Permissions.COMMAND_FORCESTART.has(player)){
			MessageBuilder.ofConfig(Message.No_Permissions).send(player);
			return;
		}

		((Arena2) arena.getNative()).forceStart(player);
	}

	@Override
	public boolean isVisible(Player player, Arena arena, LobbyItem item){
		// only shown to those who may force the start
		return Permissions.COMMAND_FORCESTART.has(player);
	}
}
