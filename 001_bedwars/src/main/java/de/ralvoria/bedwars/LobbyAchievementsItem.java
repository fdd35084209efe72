package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;

import org.bukkit.entity.Player;

/**
 * Lobby item that opens the achievements GUI of the player.
 */
public class LobbyAchievementsItem extends BaseLobbyItemHandler {

	/**
	 * Handler for the VIEW_ACHIEVEMENTS item; it has no conditions of its own.
	 */
	public LobbyAchievementsItem(){
		super(LobbyItemHandlerType.VIEW_ACHIEVEMENTS);
	}

	@Override
	public void handleUse(Player player, Arena arena, LobbyItem item){
		// plays the opening sound, then builds and opens the GUI
		GameAPI.get().openAchievementsGUI(player);
	}

	/**
	 * Shown to every player in the lobby.
	 */
	@Override
	public boolean isVisible(Player player, Arena arena, LobbyItem item){
		return true;
	}
}
