/*
 * Lobby item handlers bound to one LobbyItemHandlerType, registered under that type's id together
 * with the plugin instance, plus a helper that hands the built-in handlers to the game API.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandler;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;

public abstract class BaseLobbyItemHandler extends LobbyItemHandler {
	
	private final LobbyItemHandlerType type;

	public BaseLobbyItemHandler(LobbyItemHandlerType type) {
		super(type.getId(), MBedwars.instance);
		this.type = type;
	}

	@Override
	public LobbyItemHandlerType getType () {
		return type;
	}

	/**
	 * Each call creates new instances of the built-in handlers and passes them to GameAPI in this
	 * order.
	 */
	public static void registerDefaults () {
		GameAPI.get().registerLobbyItemHandler(new LobbyLeaveItem());
		GameAPI.get().registerLobbyItemHandler(new LobbyTeamSelectItem());
		GameAPI.get().registerLobbyItemHandler(new LobbyAchievementsItem());
		GameAPI.get().registerLobbyItemHandler(new LobbyStartItem());
		GameAPI.get().registerLobbyItemHandler(new VoteArenaLobbyItem());
	}

}
